/*
 * Handles sign-in, password reset, token checks and self-registration, and none of these handlers
 * calls isUserInRole. autenticar checks an email and a BCrypt password against the stored user. On
 * success it returns that user with a signed JWT and a blanked password; gerarToken signs with
 * senhaHmac, a key held only in memory. resetSenha replaces a user's password with a random one
 * and emails it. put stores a new user and address, hashing the password before insertion.
 */
package servicos;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;

import data.Cadastro;
import data.Usuario;
import data.UsuarioDao;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.RandomStringUtils;
import org.mindrot.jbcrypt.BCrypt;

@Path("login")
public class LoginService {

    // A new random key at each start: tokens signed before a restart are refused.
    static final String senhaHmac = RandomStringUtils.random(64, 0, 0, true, true, null, new SecureRandom());

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response autenticar(Usuario u) {
        try {
            Usuario usuario = new UsuarioDao().obterUsuarioComEmail(u.getEmail());
            if (usuario == null) {
                // Unknown email, inactive account and wrong password all give the same 403, so the
                // response does not reveal which check failed.
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            if (!usuario.isAtivo()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // checkpw hashes the submitted plaintext with the salt embedded in the stored hash and
            // compares the two, so the stored value must be a BCrypt hash like those written by
            // put and resetSenha.
            if (!BCrypt.checkpw(u.getSenha(), usuario.getSenha())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The token's subject is the submitted email; the password is then blanked so the
            // stored hash is not sent back in the JSON.
            usuario.setToken(gerarToken(u.getEmail()));
            usuario.setSenha("");
            return Response.ok(usuario, MediaType.APPLICATION_JSON).build();

        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Database errors also fall through to 403 here, not 500.
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/resetSenha/")
    public Response resetSenha(String email) {
        try {
            UsuarioDao udao = new UsuarioDao();
            Usuario u = udao.obterUsuarioComEmail(email);
            if (u == null) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // Ten characters drawn from letters and digits using SecureRandom.
            String novaSenha = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
            u.setSenha(BCrypt.hashpw(novaSenha, BCrypt.gensalt()));
            // The new hash is stored before the mail is sent, so the old password is already
            // replaced when sendMail runs.
            udao.alterar(u);
            new EmailService().sendMail(email, "Nova senha gerada", "Olá <b>" + u.getNome() + "</b>,<br/>Sua nova senha para efetuar login é: " + novaSenha);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a caught database or driver error, which is answered with 500.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/secure/")
    public Response verificarToken(@Context SecurityContext sc) {
        try {
            // Any failure is caught and answered with 403, such as a null principal or one that is
            // not a Usuario.
            Usuario u = (Usuario) sc.getUserPrincipal();
            // Blanks the password on the principal object itself before it is serialized.
            u.setSenha("");
            return Response.ok(u, MediaType.APPLICATION_JSON).build();
        } catch (Exception ex) {
            Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/")
    public void put(Cadastro cadastro) {
        try {
            // Hashing with a fresh salt before the insert means only the BCrypt hash is stored,
            // which is what autenticar's checkpw expects.
            cadastro.getUsuario().setSenha(BCrypt.hashpw(cadastro.getUsuario().getSenha(), BCrypt.gensalt()));
            new UsuarioDao().inserir(cadastro.getUsuario(), cadastro.getEndereco());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    private String gerarToken(String email) {
        try {
            // The in-memory senhaHmac string is used as the HMAC-SHA256 secret.
            Algorithm algorithm = Algorithm.HMAC256(senhaHmac);
            // Expiry is 720 hours, i.e. 30 days after issue. Issuer backend and audience frontend
            // are fixed claims that a verifier can match.
            return JWT.create()
                    .withIssuer("backend")
                    .withSubject(email)
                    .withAudience("frontend")
                    .withExpiresAt(Date.from(ZonedDateTime.now().plusHours(720).toInstant()))
                    .withIssuedAt(Date.from(ZonedDateTime.now().toInstant()))
                    .sign(algorithm);
        } catch (JWTCreationException ex) {
            Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
