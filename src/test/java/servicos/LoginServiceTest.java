/*
 * Tests the login service: a PUT to login/ registers a user with an address, a POST with email and
 * senha logs in, login/secure/ returns the token's owner and login/resetSenha/ mails a new
 * password. Checks go through HTTP status codes, straight to the database via consulta and sql,
 * and to the sent mail via ultimoEmail.
 */
package servicos;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Entity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static servicos.AmbienteDeTeste.*;

public class LoginServiceTest {

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
    }

    @Test
    public void cadastroGuardaUsuarioComSenhaEmHashEEndereco() throws Exception {
        Map<String, Object> usuario = json("nome", "Rita", "email", "rita@loja.test", "telefone", "11", "senha", "segredo");
        assertEquals(204, pedir("login/", null).put(Entity.json(json("usuario", usuario,
                "endereco", endereco("Rua das Flores")))).getStatus());

        List<String> linhas = consulta("SELECT u.senha, u.ativo, u.is_admin, e.rua FROM usuarios u"
                + " JOIN endereco_usuario eu ON eu.usuario_id = u.id JOIN enderecos e ON e.id = eu.endereco_id"
                + " WHERE u.email = 'rita@loja.test'");
        assertEquals(1, linhas.size());
        // consulta gives each row as its columns joined by '|', so the row splits back into senha,
        // ativo, is_admin and rua in query order.
        String[] linha = linhas.get(0).split("\\|");
        // The stored senha must be a bcrypt hash of the plain password; a new user starts active
        // and not admin.
        assertTrue(BCrypt.checkpw("segredo", linha[0]));
        assertEquals("true|false|Rua das Flores", linha[1] + "|" + linha[2] + "|" + linha[3]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginDevolveUsuarioEnderecosETokenSemSenha() throws Exception {
        Map<String, Object> usuario = cadastrar("Bia", false);
        // Login answers carry the password field blanked to an empty string instead of the stored
        // hash.
        assertEquals("", usuario.get("senha"));
        assertEquals("Rua de Bia", ((List<Map<String, Object>>) usuario.get("enderecos")).get(0).get("rua"));
        assertTrue(((String) usuario.get("token")).length() > 20);
    }

    @Test
    public void loginRecusadoParaSenhaErradaEmailDesconhecidoEUsuarioInativo() throws Exception {
        Map<String, Object> usuario = cadastrar("Caio", false);
        String email = (String) usuario.get("email");
        // Each refusal gives 403: a wrong password, an unknown email made by prefixing x, and,
        // once ativo is set false directly in the table, senha1, the password the registered user
        // otherwise logs in with.
        assertEquals(403, pedir("login/", null).post(Entity.json(json("email", email, "senha", "errada"))).getStatus());
        assertEquals(403, pedir("login/", null).post(Entity.json(json("email", "x" + email, "senha", "senha1"))).getStatus());
        sql("UPDATE usuarios SET ativo = false WHERE email = ?", email);
        assertEquals(403, pedir("login/", null).post(Entity.json(json("email", email, "senha", "senha1"))).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tokenValidoDaOUsuarioESemTokenOuComTokenRuimDa401() throws Exception {
        Map<String, Object> usuario = cadastrar("Duda", false);
        Map<String, Object> dono = pedir("login/secure/", (String) usuario.get("token")).get(Map.class);
        assertEquals(usuario.get("email"), dono.get("email"));
        assertEquals("", dono.get("senha"));

        assertEquals(401, pedir("login/secure/", null).get().getStatus());
        // A token the service never issued is refused the same as a missing one.
        assertEquals(401, pedir("login/secure/", "abc.def.ghi").get().getStatus());
    }

    @Test
    public void resetSenhaEnviaNovaSenhaQueEntra() throws Exception {
        String email = (String) cadastrar("Edu", false).get("email");
        assertEquals(202, pedir("login/resetSenha/", null).post(Entity.json(email)).getStatus());

        // The new password is read from the mail as the ten word characters after the quoted text;
        // afterwards the old senha1 fails, and an unknown email gets 403 instead of 202.
        Matcher senha = Pattern.compile("login \u00e9: (\\w{10})").matcher(ultimoEmail(email));
        assertTrue(senha.find());
        assertEquals(email, entrar(email, senha.group(1)).get("email"));
        assertEquals(403, pedir("login/", null).post(Entity.json(json("email", email, "senha", "senha1"))).getStatus());

        assertEquals(403, pedir("login/resetSenha/", null).post(Entity.json("ninguem@loja.test")).getStatus());
    }
}
