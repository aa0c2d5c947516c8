package servicos;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import conexoes.ConexaoMysql;

import data.Usuario;
import data.UsuarioDao;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

import security.ContextoDeSeguranca;

/**
 * Guards every path with "secure": the request must carry "Authorization: Bearer <token>" with a
 * token signed by LoginService, whose subject is the email of an existing user; that user becomes
 * the request's security context. Otherwise the request ends with 401. When any request ends, even
 * with an exception, the database connections that it opened are closed.
 */
@Provider
public class WebToken implements ContainerRequestFilter, ApplicationEventListener, RequestEventListener {

    private static final String PREFIXO = "Bearer ";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // "secure" may appear anywhere in the path. Other paths pass with no security context set.
        if (!requestContext.getUriInfo().getPath().contains("secure")) {
            return;
        }
        String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        try {
            // A missing header, or one without the "Bearer " prefix, falls through to the 401
            // below.
            if (authorization != null && authorization.startsWith(PREFIXO)) {
                // verify throws JWTVerificationException when the signature under
                // LoginService.senhaHmac or the "backend" issuer fails.
                String email = JWT.require(Algorithm.HMAC256(LoginService.senhaHmac))
                        .withIssuer("backend")
                        .build()
                        .verify(authorization.substring(PREFIXO.length()))
                        .getSubject();
                // An unknown email gives null and so a 401. This DAO's connection is recorded and
                // closed at the end of the request.
                Usuario usuario = new UsuarioDao().obterUsuarioComEmail(email);
                if (usuario != null) {
                    requestContext.setSecurityContext(new ContextoDeSeguranca(usuario,
                            requestContext.getUriInfo().getRequestUri().getScheme()));
                    return;
                }
            }
        } catch (JWTVerificationException | SQLException | ClassNotFoundException ex) {
            // Token and database errors are only logged; the request still ends with 401.
            Logger.getLogger(WebToken.class.getName()).log(Level.WARNING, null, ex);
        }
        requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
    }

    @Override
    public void onEvent(ApplicationEvent event) {
    }

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        // One instance serves every request. The connections to close are tracked per thread in
        // ConexaoMysql, not here.
        return this;
    }

    @Override
    public void onEvent(RequestEvent event) {
        // Only FINISHED triggers closing; every other event type is ignored.
        if (event.getType() == RequestEvent.Type.FINISHED) {
            ConexaoMysql.fecharAbertas();
        }
    }
}
