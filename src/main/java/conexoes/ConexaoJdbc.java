/*
 * Contract for a JDBC connection holder that exposes its connection and its commit, rollback and
 * close operations.
 */
package conexoes;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConexaoJdbc {

    public Connection getConnection();

    public void close();

    public void commit() throws SQLException;

    public void rollback();
}
