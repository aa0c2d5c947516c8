/*
 * Persists addresses through one ConexaoMysql that each DAO instance creates and that all its
 * methods share. Each write runs its statements and then commits. Any SQLException triggers a
 * rollback and is rethrown, and the read methods follow the same catch pattern. Addresses belong
 * to users through the endereco_usuario link table. Deleting only marks an address inactive, so
 * listar hides it while obterEndereco still returns it.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EnderecoDao
{
    /**
     * Every method of this instance uses this one connection, so calls on the same DAO share it.
     */
    private final ConexaoMysql conexao;

    public EnderecoDao() throws SQLException, ClassNotFoundException
    {
        conexao = new ConexaoMysql();
    }

    public Long inserir(Endereco endereco, long idUsuario) throws SQLException, ClassNotFoundException
    {
        // Stays null if the driver returns no generated key; in that case no link row is written,
        // yet the commit below still runs for the address insert.
        Long id = null;
        String sqlEndereco = "INSERT INTO enderecos(cep, bairro, cidade, rua, numero, complemento, ativo) VALUES (?, ?, ?, ?, ?, ?, true);";
        // Link row that ties the new address to the user; listar finds addresses only through this
        // table.
        String sqlEnderecoUsuario = "INSERT INTO endereco_usuario(endereco_id, usuario_id) VALUES (?, ?);";
        try
        {
            PreparedStatement stmtEndereco = conexao.getConnection().prepareStatement(sqlEndereco, PreparedStatement.RETURN_GENERATED_KEYS);
            stmtEndereco.setString(1, endereco.getCep());
            stmtEndereco.setString(2, endereco.getBairro());
            stmtEndereco.setString(3, endereco.getCidade());
            stmtEndereco.setString(4, endereco.getRua());
            stmtEndereco.setString(5, endereco.getNumero());
            stmtEndereco.setString(6, endereco.getComplemento());
            stmtEndereco.executeUpdate();
            ResultSet rs = stmtEndereco.getGeneratedKeys();
            if(rs.next())
            {
                id = rs.getLong(1);
                PreparedStatement stmtEnderecoUsuario = conexao.getConnection().prepareStatement(sqlEnderecoUsuario);
                // Reads the same generated key again, so it equals id; for example, a new address
                // with id 12 yields the link row (12, idUsuario).
                stmtEnderecoUsuario.setLong(1, rs.getLong(1));
                stmtEnderecoUsuario.setLong(2, idUsuario);
                stmtEnderecoUsuario.executeUpdate();
            }
            conexao.commit();
            return id;
        }catch (SQLException e)
        {
            // Rolls back through the connection holder and rethrows the original exception so the
            // caller sees the failure.
            conexao.rollback();
            throw e;
        }
    }

    public int alterar(Endereco e) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Leaves ativo untouched, so an address that is already inactive stays inactive after an
        // update.
        String sql = "UPDATE enderecos SET cep = ?, bairro = ?, cidade = ?, rua = ?, numero = ?, complemento = ? WHERE id = ?;";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setString(1, e.getCep());
            stmt.setString(2, e.getBairro());
            stmt.setString(3, e.getCidade());
            stmt.setString(4, e.getRua());
            stmt.setString(5, e.getNumero());
            stmt.setString(6, e.getComplemento());
            stmt.setLong(7, e.getId());
            // This is the executeUpdate row count, which is 0 when no address has e.getId().
            alterados = stmt.executeUpdate();
            conexao.commit();
            return alterados;
        }catch (SQLException ex)
        {
            conexao.rollback();
            throw ex;
        }
    }

    public int excluir(long id) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Soft delete: the row and its endereco_usuario link remain, and only ativo becomes false,
        // which drops the address from listar.
        String sql = "UPDATE enderecos SET ativo = false WHERE id = ?;";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            alterados = stmt.executeUpdate();
            conexao.commit();
            return alterados;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public Endereco obterEndereco(long id) throws SQLException, ClassNotFoundException
    {
        // Has no ativo filter, so inactive addresses are still found by id; the method returns
        // null when no row matches.
        String sql = "SELECT e.id, e.cep, e.bairro, e.cidade, e.rua, e.numero, e.complemento FROM enderecos as e WHERE e.id = ?";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            ResultSet rs = stmt.executeQuery();
            if(!rs.next())
                return null;
            return parser(rs);
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public List<Endereco> listar(long idUsuario) throws SQLException
    {
        // The INNER JOIN has no ON clause; the join condition sits in the WHERE, which keeps only
        // this user's linked, active addresses. There is no ORDER BY, so row order is whatever the
        // database returns.
        String sql = "SELECT e.id, e.cep, e.bairro, e.cidade, e.rua, e.numero, e.complemento FROM enderecos as e INNER JOIN endereco_usuario eu WHERE (eu.usuario_id = ?) AND (eu.endereco_id = e.id) AND (e.ativo = true);";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, idUsuario);
            ResultSet rs = stmt.executeQuery();
            // The result is an empty list, not null, when the user has no active address.
            List<Endereco> enderecos = new ArrayList<>();
            while(rs.next())
            {
                enderecos.add(parser(rs));
            }
            return enderecos;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    /**
     * Maps the current row; both queries select the same seven columns, and the id is read by the
     * qualified label e.id.
     */
    private Endereco parser(ResultSet rs) throws SQLException
    {
        Endereco e = new Endereco();
        e.setId(rs.getLong("e.id"));
        e.setCep(rs.getString("cep"));
        e.setBairro(rs.getString("bairro"));
        e.setCidade(rs.getString("cidade"));
        e.setRua(rs.getString("rua"));
        e.setNumero(rs.getString("numero"));
        e.setComplemento(rs.getString("complemento"));
        return e;
    }
}
