/*
 * Holds a user account: contact data, password, admin and active flags, session token and
 * addresses. It also acts as the java.security.Principal of an authenticated request: WebToken
 * looks the user up by the email in the token's subject and puts it into the security context, so
 * getName answers that email.
 */
package data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.Principal;
import java.util.List;

public class Usuario implements Principal
{
    private long id;
    private String nome;
    private String email;
    private String telefone;
    private String senha;
    /**
     * Stored in the column is_admin in the tests' SQL; a token of a user without it gets 401 on
     * the admin paths in AdminServiceTest.
     */
    private boolean admin;
    private boolean ativo;
    /**
     * The login answer carries it under the key token, which the tests send back in a Bearer
     * header.
     */
    private String token;
    /**
     * The test helper pedido takes entry 0 as the order's address, so it expects a logged user to
     * have at least one.
     */
    private List<Endereco> enderecos;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getNome()
    {
        return nome;
    }

    public void setNome(String nome)
    {
        this.nome = nome;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getTelefone()
    {
        return telefone;
    }

    public void setTelefone(String telefone)
    {
        this.telefone = telefone;
    }

    public String getSenha()
    {
        return senha;
    }

    public void setSenha(String senha)
    {
        this.senha = senha;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    public boolean isAtivo()
    {
        return ativo;
    }

    public void setAtivo(boolean ativo)
    {
        this.ativo = ativo;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public List<Endereco> getEnderecos()
    {
        return enderecos;
    }

    public void setEnderecos(List<Endereco> enderecos)
    {
        this.enderecos = enderecos;
    }

    /**
     * The principal's name is the email, the subject of the user's token.
     */
    @JsonIgnore
    @Override
    public String getName()
    {
        return email;
    }
}
