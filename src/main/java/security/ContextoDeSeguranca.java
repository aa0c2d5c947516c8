/*
 * Adapts a loaded Usuario into a JAX-RS SecurityContext: the user object is the principal, its
 * admin flag answers role checks, and the scheme given at construction decides isSecure.
 */
package security;

import data.Usuario;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public class ContextoDeSeguranca implements SecurityContext {

    private final Usuario usuario;
    private final String scheme;

    public ContextoDeSeguranca(Usuario usuario, String scheme) {
        this.usuario = usuario;
        this.scheme = scheme;
    }

    @Override
    public Principal getUserPrincipal() {
        return this.usuario;
    }

    @Override
    public boolean isUserInRole(String role) {
        // The role argument is not read, so any role name, including admin, gets the same answer
        // from the user's admin flag.
        return usuario.isAdmin();
    }

    @Override
    public boolean isSecure() {
        return "https".equals(this.scheme);
    }

    @Override
    public String getAuthenticationScheme() {
        return "JWT";
    }
}
