/*
 * Manages suppliers, each stored in fornecedores with its address in enderecos and linked through
 * endereco_id. Inserts and updates write both tables in sequence on the DAO's single ConexaoMysql
 * and commit after the writes. On SQLException they roll back and rethrow. Reads join the two
 * tables and use parser to map each row into a Fornecedor holding a nested Endereco. Deleting
 * removes the supplier row outright, while listing shows only suppliers whose ativo flag is true.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FornecedorDao
{
    private final ConexaoMysql conexao;

    public FornecedorDao() throws SQLException, ClassNotFoundException
    {
        conexao = new ConexaoMysql();
    }

    /**
     * Writes the address first because the supplier row needs its generated id as endereco_id; the
     * method returns the supplier id.
     */
    public Long inserir(Fornecedor fornecedor) throws SQLException, ClassNotFoundException
    {
        // Holds the address id first, then is overwritten with the supplier id, or with null if
        // the second insert returns no key. For example, address 7 and supplier 3 give a supplier
        // row with endereco_id 7 and a return value of 3.
        Long id = null;
        String sql = "INSERT INTO fornecedores (nome, telefone, endereco_id, ativo) VALUES (?, ?, ?, true);";
        String sqlEndereco = "INSERT INTO enderecos(cep, bairro, cidade, rua, numero, complemento, ativo) VALUES (?, ?, ?, ?, ?, ?, true);";
        try
        {
            PreparedStatement stmtEndereco = conexao.getConnection().prepareStatement(sqlEndereco, PreparedStatement.RETURN_GENERATED_KEYS);
            stmtEndereco.setString(1, fornecedor.getEndereco().getCep());
            stmtEndereco.setString(2, fornecedor.getEndereco().getBairro());
            stmtEndereco.setString(3, fornecedor.getEndereco().getCidade());
            stmtEndereco.setString(4, fornecedor.getEndereco().getRua());
            stmtEndereco.setString(5, fornecedor.getEndereco().getNumero());
            stmtEndereco.setString(6, fornecedor.getEndereco().getComplemento());
            stmtEndereco.executeUpdate();
            ResultSet rs = stmtEndereco.getGeneratedKeys();
            // When no address key comes back, the supplier is not inserted, nothing is committed
            // here and null is returned.
            if(rs.next())
            {
                id = rs.getLong(1);
                PreparedStatement stmt = conexao.getConnection().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                stmt.setString(1, fornecedor.getNome());
                stmt.setString(2, fornecedor.getTelefone());
                stmt.setLong(3, id);
                stmt.executeUpdate();
                rs = stmt.getGeneratedKeys();
                id = rs.next() ? rs.getLong(1) : null;
                // The commit sits inside the branch, so it runs only after both inserts.
                conexao.commit();
            }
            return id;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public int alterar(Fornecedor fornecedor) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Writes ativo from the object, so an update can also reactivate or deactivate the
        // supplier.
        String sql = "UPDATE fornecedores SET nome = ?, telefone = ?, ativo = ? WHERE id = ?;";
        String sqlEndereco = "UPDATE enderecos SET cep = ?, bairro = ?, cidade = ?, rua = ?, numero = ?, complemento = ? WHERE id = ?;";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setString(1, fornecedor.getNome());
            stmt.setString(2, fornecedor.getTelefone());
            stmt.setBoolean(3, fornecedor.isAtivo());
            stmt.setLong(4, fornecedor.getId());
            alterados = stmt.executeUpdate();
            // The address is updated, and the change committed, only when a supplier row matched;
            // with no match the method returns 0 and leaves the address untouched.
            if(alterados > 0)
            {
                PreparedStatement stmtEndereco = conexao.getConnection().prepareStatement(sqlEndereco);
                stmtEndereco.setString(1, fornecedor.getEndereco().getCep());
                stmtEndereco.setString(2, fornecedor.getEndereco().getBairro());
                stmtEndereco.setString(3, fornecedor.getEndereco().getCidade());
                stmtEndereco.setString(4, fornecedor.getEndereco().getRua());
                stmtEndereco.setString(5, fornecedor.getEndereco().getNumero());
                stmtEndereco.setString(6, fornecedor.getEndereco().getComplemento());
                // Targets the id carried on the passed Endereco, not the endereco_id stored on the
                // supplier row, so the caller must send the matching address id.
                stmtEndereco.setLong(7, fornecedor.getEndereco().getId());
                stmtEndereco.executeUpdate();
                conexao.commit();
            }
            return alterados;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public int excluir(long id) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Hard delete, unlike the soft delete of addresses; the referenced enderecos row is not
        // removed.
        String sql = "DELETE FROM fornecedores WHERE id = ?;";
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

    public Fornecedor obterFornecedor(long id) throws SQLException, ClassNotFoundException
    {
        // SELECT * over both tables yields duplicate column names, which parser resolves by label.
        // Inactive suppliers are still returned, and the method returns null when the id is
        // absent.
        String sql = "SELECT * FROM fornecedores as f INNER JOIN enderecos as e ON f.endereco_id = e.id WHERE f.id = ?;";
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

    public List<Fornecedor> listar() throws SQLException, ClassNotFoundException
    {
        // Returns only active suppliers, ordered by supplier id; a supplier whose address row is
        // missing drops out of the inner join.
        String sql = "SELECT * FROM fornecedores as f INNER JOIN enderecos as e ON f.endereco_id = e.id WHERE f.ativo = true ORDER BY f.id;";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            List<Fornecedor> fornecedores = new ArrayList<>();
            while(rs.next())
            {
                fornecedores.add(parser(rs));
            }
            return fornecedores;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    /**
     * The address id is read from f.endereco_id, which the join condition makes equal to e.id.
     */
    private Fornecedor parser(ResultSet rs) throws SQLException
    {
        Fornecedor f = new Fornecedor();
        Endereco e = new Endereco();
        e.setCep(rs.getString("cep"));
        e.setBairro(rs.getString("bairro"));
        e.setCidade(rs.getString("cidade"));
        e.setRua(rs.getString("rua"));
        e.setNumero(rs.getString("numero"));
        e.setComplemento(rs.getString("complemento"));
        e.setId(rs.getLong("f.endereco_id"));
        // Bare "id" and "ativo" exist in both joined tables; the driver returns the first match,
        // the supplier's.
        f.setId(rs.getLong("id"));
        f.setNome(rs.getString("nome"));
        f.setTelefone(rs.getString("telefone"));
        f.setAtivo(rs.getBoolean("ativo"));
        f.setEndereco(e);
        return f;
    }
}
