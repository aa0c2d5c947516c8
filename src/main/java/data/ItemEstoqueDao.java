/*
 * Manages stock rows in itens_estoque, each identified by a product id and supplier id pair and
 * carrying a quantity. Writes run on the instance's single ConexaoMysql and commit; on
 * SQLException they roll back and rethrow. Reads join products and suppliers but fill in only
 * their ids and names, through parser. listar also closes the connection in its finally block,
 * which no other method here does, and zerarEstoque resets every quantity at once.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ItemEstoqueDao
{
    private final ConexaoMysql conexao;

    public ItemEstoqueDao() throws SQLException, ClassNotFoundException
    {
        conexao = new ConexaoMysql();
    }

    public void inserir(ItemEstoque item) throws SQLException, ClassNotFoundException
    {
        // Only the ids of the nested product and supplier are used, so both objects and their ids
        // must be set; nothing is returned or read back.
        String sql = "INSERT INTO itens_estoque (produto_id, fornecedor_id, quantidade) VALUES (?, ?, ?);";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, item.getProduto().getId());
            stmt.setLong(2, item.getFornecedor().getId());
            stmt.setInt(3, item.getQuantidade());
            stmt.executeUpdate();
            conexao.commit();
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public int alterar(ItemEstoque item) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Updates only the quantity; the product and supplier pair selects the row and cannot be
        // changed here. Returns 0 when that pair has no row.
        String sql = "UPDATE itens_estoque SET quantidade = ? WHERE (produto_id = ?) AND (fornecedor_id = ?);";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setInt(1, item.getQuantidade());
            stmt.setLong(2, item.getProduto().getId());
            stmt.setLong(3, item.getFornecedor().getId());
            alterados = stmt.executeUpdate();
            conexao.commit();
            return alterados;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public int excluir(ItemEstoque item) throws SQLException, ClassNotFoundException
    {
        int alterados = 0;
        // Removes the row matched by the pair; the product and supplier rows themselves are
        // untouched.
        String sql = "DELETE FROM itens_estoque WHERE (produto_id = ?) AND (fornecedor_id = ?);";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, item.getProduto().getId());
            stmt.setLong(2, item.getFornecedor().getId());
            alterados = stmt.executeUpdate();
            conexao.commit();
            return alterados;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public ItemEstoque obterItem(long idProduto, long idFornecedor) throws SQLException, ClassNotFoundException
    {
        // Columns are table-qualified because p and f both have id and nome, and parser reads them
        // by the same qualified labels.
        String sql = "SELECT p.id, p.nome, f.id, f.nome, ie.quantidade " +
                "FROM itens_estoque as ie " +
                "INNER JOIN produtos as p " +
                "ON ie.produto_id = p.id " +
                "INNER JOIN fornecedores f " +
                "ON ie.fornecedor_id = f.id " +
                "WHERE (ie.produto_id = ?) AND (ie.fornecedor_id = ?);";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, idProduto);
            stmt.setLong(2, idFornecedor);
            ResultSet rs = stmt.executeQuery();
            // Returns null when the pair has no stock row, or when the product or supplier it
            // points to is missing, since both joins are inner.
            if(!rs.next())
                return null;
            return parser(rs);
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    public List<ItemEstoque> listar() throws SQLException, ClassNotFoundException
    {
        // Has no ativo filter on suppliers; rows come ordered by product id, with no tie-break
        // when several suppliers hold the same product.
        String sql = "SELECT p.id, p.nome, f.id, f.nome, ie.quantidade " +
                "FROM itens_estoque as ie " +
                "INNER JOIN produtos as p " +
                "ON ie.produto_id = p.id " +
                "INNER JOIN fornecedores f " +
                "ON ie.fornecedor_id = f.id ORDER BY p.id;";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            List<ItemEstoque> itensEstoque = new ArrayList<>();
            while(rs.next())
                itensEstoque.add(parser(rs));
            conexao.close();
            return itensEstoque;
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }finally {
            // Runs on every path, success or failure, once the try block ends.
            conexao.close();
        }
    }

    public void zerarEstoque() throws SQLException
    {
        // There is no WHERE clause: every stock row is set to quantity 0, and no row is deleted.
        String sql = "UPDATE itens_estoque SET quantidade = 0";
        try
        {
            PreparedStatement stmt = conexao.getConnection().prepareStatement(sql);
            stmt.executeUpdate();
            conexao.commit();
        }catch (SQLException e)
        {
            conexao.rollback();
            throw e;
        }
    }

    /**
     * Builds a partial Produto and Fornecedor holding only id and name; their other fields keep
     * their defaults.
     */
    private ItemEstoque parser(ResultSet rs) throws SQLException
    {
        ItemEstoque i = new ItemEstoque();
        Produto p = new Produto();
        Fornecedor f = new Fornecedor();
        p.setId(rs.getLong("p.id"));
        p.setNome(rs.getString("p.nome"));
        f.setId(rs.getLong("f.id"));
        f.setNome(rs.getString("f.nome"));
        i.setProduto(p);
        i.setFornecedor(f);
        i.setQuantidade(rs.getInt("ie.quantidade"));
        return i;
    }

}
