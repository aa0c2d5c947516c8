/*
 * Holds a user and one address together; its two properties match the usuario and endereco keys of
 * the registration body the tests send.
 */
package data;

public class Cadastro
{
    private Usuario usuario;
    private Endereco endereco;

    public Usuario getUsuario()
    {
        return usuario;
    }

    public void setUsuario(Usuario usuario)
    {
        this.usuario = usuario;
    }

    public Endereco getEndereco()
    {
        return endereco;
    }

    public void setEndereco(Endereco endereco)
    {
        this.endereco = endereco;
    }
}
