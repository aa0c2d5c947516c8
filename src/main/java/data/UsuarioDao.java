/*
 * Stores and reads users (usuarios) through one ConexaoMysql opened per instance, and at sign-up
 * also stores their first address. inserir writes the user, then an address, then an
 * endereco_usuario row linking the two generated keys. Writes call commit, and every method calls
 * rollback and rethrows on SQLException. Reads map rows through the private parser, which copes
 * with queries that leave out senha; obterUsuarioComEmail also loads the user's linked addresses
 * through obterEnderecos.
 */
package data;

import conexoes.ConexaoMysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class UsuarioDao {

    private final ConexaoMysql conexao;

    public UsuarioDao() throws SQLException, ClassNotFoundException {
        this.conexao = new ConexaoMysql();
    }

    /**
     * Returns the new user id, or null when no generated key comes back. User and address are both
     * inserted with ativo true, while is_admin is taken from the Usuario.
     */
    public Long inserir(Usuario usuario, Endereco endereco) throws SQLException, ClassNotFoundException {
        Long idUsuario = null;
        String sql = "INSERT INTO usuarios (nome, email, telefone, senha, is_admin, ativo) VALUES (?, ?, ?, ?, ?, true);";
        String sqlEndereco = "INSERT INTO enderecos(cep, bairro, cidade, rua, numero, complemento, ativo)"
                        + " VALUES (?, ?, ?, ?, ?, ?, true);";
        String sqlEnderecoUsuario = "INSERT INTO endereco_usuario(endereco_id, usuario_id) VALUES (?, ?);";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1, usuario.getNome());
            stmt.setString(2, usuario.getEmail());
            stmt.setString(3, usuario.getTelefone());
            stmt.setString(4, usuario.getSenha());
            stmt.setBoolean(5, usuario.isAdmin());
            
            stmt.executeUpdate();
            
            ResultSet rs = stmt.getGeneratedKeys();
            
            if (rs.next()) {
                idUsuario = rs.getLong(1);
                // The address insert also requests its generated key, because the endereco_usuario
                // row needs that key together with idUsuario.
                PreparedStatement stmtEndereco = this.conexao.getConnection().prepareStatement(sqlEndereco, Statement.RETURN_GENERATED_KEYS);
                stmtEndereco.setString(1, endereco.getCep());
                stmtEndereco.setString(2, endereco.getBairro());
                stmtEndereco.setString(3, endereco.getCidade());
                stmtEndereco.setString(4, endereco.getRua());
                stmtEndereco.setString(5, endereco.getNumero());
                stmtEndereco.setString(6, endereco.getComplemento());
                
                stmtEndereco.executeUpdate();
                rs = stmtEndereco.getGeneratedKeys();
                // The link row is written only when the address key comes back. Commit follows the
                // last insert, and a failure in any of the three inserts goes to the catch, which
                // calls rollback.
                if(rs.next()){
                    PreparedStatement stmtEnderecoUsuario = this.conexao.getConnection().prepareStatement(sqlEnderecoUsuario);
                    stmtEnderecoUsuario.setLong(1, rs.getLong(1));
                    stmtEnderecoUsuario.setLong(2, idUsuario);
                    stmtEnderecoUsuario.executeUpdate(); 
                   
                }
                this.conexao.commit();
            }

        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return idUsuario;
    }

    /**
     * Overwrites every column, including senha, is_admin and ativo, with the object's values, so
     * the Usuario must be fully filled in before the call. Returns the affected row count.
     */
    public int alterar(Usuario usuario) throws SQLException, ClassNotFoundException {
        int alterados = 0;
        String sql = "UPDATE usuarios SET nome = ?, email = ?, senha = ?, telefone = ?, is_admin = ?, ativo = ? WHERE id = ?;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setString(1, usuario.getNome());
            stmt.setString(2, usuario.getEmail());
            stmt.setString(3, usuario.getSenha());
            stmt.setString(4, usuario.getTelefone());
            stmt.setBoolean(5, usuario.isAdmin());
            stmt.setBoolean(6, usuario.isAtivo());
            stmt.setLong(7, usuario.getId());
            alterados = stmt.executeUpdate();
            this.conexao.commit();
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return alterados;
    }

    /**
     * Deletes the row instead of clearing ativo. Returns the number of rows deleted, which is 0
     * when no user has that id.
     */
    public int excluir(long id) throws SQLException, ClassNotFoundException {
        int alterados = 0;
        String sql = "DELETE FROM usuarios WHERE id = ?;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            alterados = stmt.executeUpdate();
            this.conexao.commit();
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
        return alterados;
    }

    /**
     * Returns null when no row matches. Unlike obterUsuarioComEmail, this does not load the user's
     * addresses.
     */
    public Usuario obterUsuario(long id) throws SQLException, ClassNotFoundException {
        String sql = "SELECT * FROM usuarios WHERE id = ?;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return this.parser(rs);
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }
    
    /**
     * Returns null for an unknown email. On a match, the first row is parsed and a second query
     * fills that user's address list.
     */
    public Usuario obterUsuarioComEmail(String email) throws SQLException, ClassNotFoundException {
        String sql = "SELECT * FROM usuarios WHERE email = ?;";
        Usuario u = null;
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setString(1, email);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                u = this.parser(rs);
                u.setEnderecos(this.obterEnderecos(u));
            }
            return u;
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }

    public List<Usuario> listar() throws SQLException, ClassNotFoundException {
        // Selects only active users, in ascending id order. senha is not selected, so parser takes
        // its fallback branch for every row.
        String sql = "SELECT id, nome, email, telefone, is_admin, ativo FROM usuarios WHERE ativo = true ORDER BY id;";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            List<Usuario> usuarios = new ArrayList();
            while (rs.next()) {
                usuarios.add(this.parser(rs));
            }
            return usuarios;
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have called
     * rs.next() and checked that it returned true.
     */
    private Usuario parser(ResultSet rs) throws SQLException {
        Usuario u = new Usuario();
        u.setId(rs.getLong("id"));
        u.setNome(rs.getString("nome"));
        u.setEmail(rs.getString("email"));
        u.setTelefone(rs.getString("telefone"));
        u.setAtivo(rs.getBoolean("ativo"));
        // some queries do not select the senha column
        try{
            u.setSenha(rs.getString("senha"));
        }catch(SQLException e){
            u.setSenha("");
        }
        u.setAdmin(rs.getBoolean("is_admin"));
        return u;
    }
    
    private List<Endereco> obterEnderecos(Usuario u) throws SQLException{
        // The join condition sits in WHERE rather than in an ON clause. The result is one row per
        // address linked to the user, or an empty list when there are none.
        String sql = "SELECT e.id, e.cep, e.bairro, e.cidade, e.rua, e.numero, e.complemento FROM enderecos as e INNER JOIN endereco_usuario eu WHERE (eu.usuario_id = ?) AND (eu.endereco_id = e.id);";
        try {
            PreparedStatement stmt = this.conexao.getConnection().prepareStatement(sql);
            stmt.setLong(1, u.getId());
            ResultSet rs = stmt.executeQuery();
            List<Endereco> enderecos = new ArrayList();
            while (rs.next()) {
                enderecos.add(this.parserEndereco(rs));
            }
            return enderecos;
        } catch (SQLException e) {
            this.conexao.rollback();
            throw e;
        }
    }
    
    private Endereco parserEndereco(ResultSet rs) throws SQLException {
        Endereco e = new Endereco();
        // The qualified "e.id" label matches the e.id column in obterEnderecos' select list; the
        // other columns are read by bare name.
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
