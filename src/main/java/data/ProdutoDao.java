/*
 * Reads one product by id on a connection of its own. The connection is opened when the DAO is
 * built and closed with the other connections of the thread when the request ends.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ProdutoDao {

    private final ConexaoMysql conexao;

    public ProdutoDao() throws SQLException, ClassNotFoundException {
        this.conexao = new ConexaoMysql();
    }

    /**
     * Answers null when no product has the id. On an SQL error it rolls back the DAO's connection
     * and throws the same exception again.
     */
    public Produto obterProduto(long id) throws SQLException, ClassNotFoundException {
        // quant_disponivel sums the stock rows over the same joins as ItemEstoqueDao.listar
        String sql = "SELECT p.id, p.nome, p.preco, (SELECT COALESCE(SUM(ie.quantidade), 0) FROM itens_estoque as ie"
                + " INNER JOIN fornecedores as f ON ie.fornecedor_id = f.id WHERE ie.produto_id = p.id) as quant_disponivel"
                + " FROM produtos as p WHERE p.id = ?;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Produto p = new Produto();
            p.setId(rs.getLong("id"));
            p.setNome(rs.getString("nome"));
            p.setPreco(rs.getDouble("preco"));
            p.setQuantDisponivel(rs.getInt("quant_disponivel"));
            return p;
        } catch (SQLException e) {
            // rollback logs its own failure instead of throwing it, so the exception rethrown is
            // still the original one.
            this.conexao.rollback();
            throw e;
        }
    }
}
