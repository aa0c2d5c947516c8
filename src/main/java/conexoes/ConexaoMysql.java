package conexoes;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance opens its own connection, with auto-commit off, to the database named in
 * configuracao.properties.
 */
public class ConexaoMysql implements ConexaoJdbc {

    // The DAOs never close their connections; those a thread opened are closed by fecharAbertas.
    private static final ThreadLocal<List<ConexaoMysql>> ABERTAS = ThreadLocal.withInitial(ArrayList::new);

    private final Connection connection;

    public ConexaoMysql() throws SQLException, ClassNotFoundException {
        Properties configuracao = new Properties();
        try (InputStream in = ConexaoMysql.class.getResourceAsStream("/configuracao.properties")) {
            configuracao.load(in);
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
        // Loading the driver class registers it with DriverManager, which otherwise may not find a
        // driver for the db.url.
        Class.forName("com.mysql.jdbc.Driver");
        this.connection = DriverManager.getConnection(configuracao.getProperty("db.url"),
                configuracao.getProperty("db.usuario"), configuracao.getProperty("db.senha"));
        // With auto-commit off, a DAO's writes are kept only once commit is called on this
        // connection.
        this.connection.setAutoCommit(false);
        // The connection is recorded under the current thread, so fecharAbertas can close it when
        // the request ends.
        ABERTAS.get().add(this);
    }

    /**
     * Closes every connection that the calling thread opened; WebToken calls it when a request ends.
     */
    public static void fecharAbertas() {
        for (ConexaoMysql conexao : ABERTAS.get()) {
            conexao.close();
        }
        // The list is dropped, so a reused thread starts its next request with an empty one.
        ABERTAS.remove();
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void close() {
        try {
            this.connection.close();
        } catch (SQLException ex) {
            // A failed close is logged, not thrown, so fecharAbertas goes on closing the others.
            Logger.getLogger(ConexaoMysql.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void commit() throws SQLException {
        this.connection.commit();
    }

    @Override
    public void rollback() {
        try {
            this.connection.rollback();
        } catch (SQLException ex) {
            Logger.getLogger(ConexaoMysql.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
