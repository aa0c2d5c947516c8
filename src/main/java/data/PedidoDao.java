/*
 * Reads and writes orders (pedidos) with their items, buyer and delivery address through SQL,
 * using the one ConexaoMysql that each instance opens in its constructor. Writes run their
 * statements and then call commit on that connection. Every method calls rollback on it when an
 * SQLException occurs, then rethrows. inserir stores an order header and then one item_pedido row
 * per item under the generated key. The read methods rebuild Pedido, Usuario, Endereco,
 * ItemPedido, Produto and Fornecedor objects from joined rows; both list queries share the private
 * parser, which maps one grouped row with its computed total.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PedidoDao {

    /**
     * Shared by every method, so all statements of one instance run on the same connection, and
     * each commit or rollback acts on whatever that connection has pending.
     */
    private final ConexaoMysql conexao;

    public PedidoDao() throws SQLException, ClassNotFoundException {
        this.conexao = new ConexaoMysql();
    }

    /**
     * Returns the generated order id, or null when no generated key comes back. The Pedido must
     * carry a Usuario and an Endereco with ids. Its items are stored with the unit price and
     * quantity they already hold; nothing is looked up.
     */
    public Long inserir(Pedido pedido) throws SQLException, ClassNotFoundException {
        Long id = null;
        // The timestamp comes from the database clock through NOW(), and every new order starts
        // with situacao 'Novo'.
        String sql = "INSERT INTO pedidos (date_time, usuario_id, endereco_id, situacao) VALUES (NOW(), ?, ?, 'Novo');";
        String sqlItemPedido = "INSERT INTO item_pedido(pedido_id, produto_id, fornecedor_id, valor_unitario, quantidade) VALUES (?, ?, ?, ?, ?);";
        try {
            // RETURN_GENERATED_KEYS lets getGeneratedKeys below return the auto-increment id,
            // which the item rows need as their pedido_id.
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stmt.setLong(1, pedido.getUsuario().getId());
            stmt.setLong(2, pedido.getEndereco().getId());
            stmt.executeUpdate();
            ResultSet rs = stmt.getGeneratedKeys();
            if(rs.next()){
                id = rs.getLong(1);
                // One prepared statement serves all items. Each pass sets all five parameters
                // again before executeUpdate, so no value carries over from the previous item.
                PreparedStatement stmtItemPedido = this.conexao.getConnection().prepareStatement(sqlItemPedido);
            
                for(ItemPedido i : pedido.getItens()){
                    stmtItemPedido.setLong(1, id);
                    stmtItemPedido.setLong(2, i.getProduto().getId());
                    stmtItemPedido.setLong(3, i.getFornecedor().getId());
                    stmtItemPedido.setDouble(4, i.getValorUnitario());
                    stmtItemPedido.setInt(5, i.getQuantidade());
                    stmtItemPedido.executeUpdate();
                }
                // Commit is called only after the last item. An exception on any item goes to the
                // catch, which calls rollback before the header has been committed.
                this.conexao.commit();
            }
            return id;
        }catch (SQLException e) {
            this.conexao.rollback();
            // The error is printed to standard output and then rethrown, so the caller still
            // receives it.
            System.out.println(e);
            throw e;
        }
    }
    
    /**
     * Writes only situacao, matched by the Pedido's id. Returns the affected row count, which is 0
     * when no order has that id.
     */
    public int alterar(Pedido pedido) throws SQLException, ClassNotFoundException {
        int alterados = 0;
        String sql = "UPDATE pedidos SET situacao = ? WHERE id = ?;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setString(1, pedido.getSituacao());
            stmt.setLong(2, pedido.getId());
            alterados = stmt.executeUpdate();
            this.conexao.commit();
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return alterados;
    }
    
    public Pedido obterPedido(long id) throws SQLException, ClassNotFoundException {
        // Returns one row per order item. Order, user and address columns repeat on every row,
        // while product, unit price, quantity and supplier name vary. Because every join is an
        // INNER JOIN, an order without items yields no rows.
        String sql = "SELECT p.id as id_pedido, p.date_time, p.situacao, u.id as id_usuario, u.nome as nome_usuario, u.email, e.*, prod.id as id_produto, prod.nome as nome_produto, ip.valor_unitario, ip.quantidade, f.nome as nome_fornecedor FROM pedidos as p "
                + " INNER JOIN usuarios as u ON p.usuario_id = u.id "
                + " INNER JOIN enderecos as e ON p.endereco_id = e.id "
                + " INNER JOIN item_pedido as ip ON p.id = ip.pedido_id "
                + " INNER JOIN produtos as prod ON ip.produto_id = prod.id "
                + " INNER JOIN fornecedores as f ON ip.fornecedor_id = f.id "
                + " WHERE p.id = ?";
        Pedido pedido = new Pedido();
        try {
            // A scroll-insensitive result set is needed because the code walks every row and then
            // jumps back with rs.first(). A forward-only cursor does not allow that jump.
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, id);
            ResultSet rs = stmt.executeQuery();
            Usuario usuario = new Usuario();
            Endereco endereco = new Endereco();
            List<ItemPedido> itensPedido = new ArrayList();
            
            // For an order with three items, this loop builds three ItemPedido objects. Only the
            // supplier's name is read, so each Fornecedor is left without an id.
            while (rs.next()) {
                Produto produto = new Produto();
                produto.setId(rs.getLong("id_produto"));
                produto.setNome(rs.getString("nome_produto"));
                
                Fornecedor fornecedor = new Fornecedor();
                fornecedor.setNome(rs.getString("nome_fornecedor"));
                
                ItemPedido itemPedido = new ItemPedido();
                itemPedido.setProduto(produto);
                itemPedido.setFornecedor(fornecedor);
                itemPedido.setValorUnitario(rs.getDouble("valor_unitario"));
                itemPedido.setQuantidade(rs.getInt("quantidade"));
                itensPedido.add(itemPedido);
            }
            pedido.setItens(itensPedido);
            // order, user and address data repeat on every row; read them from the first one
            rs.first();
            usuario.setId(rs.getLong("id_usuario"));
            usuario.setNome(rs.getString("nome_usuario"));
            usuario.setEmail(rs.getString("email"));
            endereco.setRua(rs.getString("rua"));
            endereco.setNumero(rs.getString("numero"));
            endereco.setCidade(rs.getString("cidade"));
            endereco.setCep(rs.getString("cep"));
            endereco.setComplemento(rs.getString("complemento"));
            
            pedido.setId(rs.getLong("id_pedido"));
            pedido.setDateTime(rs.getTimestamp("date_time"));
            pedido.setSituacao(rs.getString("p.situacao"));
            pedido.setEndereco(endereco);
            pedido.setUsuario(usuario);
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return pedido;
    }
    
    public List<Pedido> listar() throws SQLException, ClassNotFoundException {
        // GROUP BY p.id collapses the item rows to one row per order, and total sums unit price
        // times quantity. For example, items of 2 x 10.0 and 1 x 5.5 give a total of 25.5. The
        // inner join on item_pedido drops orders that have no items, and the newest orders come
        // first.
        String sql = "SELECT p.*, u.*, e.*, SUM(ip.valor_unitario * ip.quantidade) as total FROM pedidos as p"
                + " INNER JOIN usuarios as u ON p.usuario_id = u.id"
                + " INNER JOIN item_pedido as ip ON ip.pedido_id = p.id"
                + " INNER JOIN enderecos as e ON p.endereco_id = e.id"
                + " GROUP BY p.id"
                + " ORDER BY p.date_time DESC;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            List<Pedido> pedidos = new ArrayList();
            while (rs.next()) {
                pedidos.add(this.parser(rs));
            }
            return pedidos;
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }
    
    /**
     * Uses the same grouping, total and ordering as listar(), limited to orders whose user id
     * matches. An unknown id gives an empty list.
     */
    public List<Pedido> listar(long idUsuario) throws SQLException, ClassNotFoundException {
        String sql = "SELECT p.*, u.*,e.*, SUM(ip.valor_unitario * ip.quantidade) as total FROM pedidos as p"
                + " INNER JOIN usuarios as u ON p.usuario_id = u.id"
                + " INNER JOIN item_pedido as ip ON p.id = ip.pedido_id"
                + " INNER JOIN enderecos as e ON p.endereco_id = e.id"
                + " WHERE u.id = ?"
                + " GROUP BY p.id ORDER BY p.date_time DESC;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, idUsuario);
            ResultSet rs = stmt.executeQuery();
            List<Pedido> pedidos = new ArrayList();
            while (rs.next()) {
                pedidos.add(this.parser(rs));
            }
            return pedidos;
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }
    
    public List<Pedido> listarDetalhado() throws SQLException, ClassNotFoundException {
        // Uses the same joins as obterPedido, adds the user's telefone, and covers all orders,
        // newest first.
        String sql = "SELECT p.id as id_pedido, p.date_time, p.situacao, u.id as id_usuario, u.telefone, u.nome as nome_usuario, u.email, e.*, prod.id as id_produto, prod.nome as nome_produto, ip.valor_unitario, ip.quantidade, f.nome as nome_fornecedor FROM pedidos as p "
                + " INNER JOIN usuarios as u ON p.usuario_id = u.id "
                + " INNER JOIN enderecos as e ON p.endereco_id = e.id "
                + " INNER JOIN item_pedido as ip ON p.id = ip.pedido_id "
                + " INNER JOIN produtos as prod ON ip.produto_id = prod.id "
                + " INNER JOIN fornecedores as f ON ip.fornecedor_id = f.id "
                + " ORDER BY p.date_time DESC;";
        // pedido and itensPedido are given new values on every row, so these starting values are
        // never returned.
        List<Pedido> pedidos = new ArrayList();
        Pedido pedido = new Pedido();
        List<ItemPedido> itensPedido = new ArrayList();
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            // Each joined row becomes its own Pedido holding a one-element item list. An order
            // with three items therefore appears as three entries that share the same id.
            while (rs.next()) {
                pedido = new Pedido();
                Usuario usuario = new Usuario();
                Endereco endereco = new Endereco();
                
                itensPedido = new ArrayList();
                
                Produto produto = new Produto();
                produto.setId(rs.getLong("id_produto"));
                produto.setNome(rs.getString("nome_produto"));

                Fornecedor fornecedor = new Fornecedor();
                fornecedor.setNome(rs.getString("nome_fornecedor"));

                ItemPedido itemPedido = new ItemPedido();
                itemPedido.setProduto(produto);
                itemPedido.setFornecedor(fornecedor);
                itemPedido.setValorUnitario(rs.getDouble("valor_unitario"));
                itemPedido.setQuantidade(rs.getInt("quantidade"));
                itensPedido.add(itemPedido);
                
                // User and address fields are read again on every row, because each row builds
                // fresh Usuario and Endereco objects.
                usuario.setId(rs.getLong("id_usuario"));
                usuario.setNome(rs.getString("nome_usuario"));
                usuario.setEmail(rs.getString("email"));
                usuario.setTelefone(rs.getString("telefone"));
                
                endereco.setRua(rs.getString("rua"));
                endereco.setNumero(rs.getString("numero"));
                endereco.setCidade(rs.getString("cidade"));
                endereco.setCep(rs.getString("cep"));
                endereco.setComplemento(rs.getString("complemento"));
                
                pedido.setItens(itensPedido);
                pedido.setId(rs.getLong("id_pedido"));
                pedido.setDateTime(rs.getTimestamp("date_time"));
                pedido.setSituacao(rs.getString("p.situacao"));
                pedido.setEndereco(endereco);
                pedido.setUsuario(usuario);
                pedidos.add(pedido);
            }
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return pedidos;
    }

    /**
     * Maps one grouped row from either listar query. Qualified labels such as "p.id", "u.id" and
     * "u.nome" choose the table for column names that p.*, u.* and e.* may share, while situacao,
     * total and the address fields are read by bare label.
     */
    private Pedido parser(ResultSet rs) throws SQLException {
        Pedido p = new Pedido();
        Usuario u = new Usuario();
        Endereco e = new Endereco();
        p.setId(rs.getLong("p.id"));
        p.setDateTime(rs.getTimestamp("p.date_time"));
        p.setSituacao(rs.getString("situacao"));
        // total exists only in the grouped listar queries, so this parser fits those result sets
        // and not the one in obterPedido.
        p.setTotal(rs.getDouble("total"));
        u.setNome(rs.getString("u.nome"));
        u.setId(rs.getLong("u.id"));
        u.setTelefone(rs.getString("u.telefone"));
        e.setBairro(rs.getString("bairro"));
        e.setRua(rs.getString("rua"));
        e.setNumero(rs.getString("numero"));
        e.setCidade(rs.getString("cidade"));
        e.setCep(rs.getString("cep"));
        p.setUsuario(u);
        p.setEndereco(e);
        return p;
    }
}
