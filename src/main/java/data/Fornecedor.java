/*
 * Holds a supplier with its name, phone, active flag and address; the test helper fornecedor
 * creates supplier rows with an empty phone and endereco_id 0.
 */
package data;

public class Fornecedor
{
    private long id;
    private String nome;
    private String telefone;
    /**
     * Matches the ativo column, which the test helper sets true.
     */
    private boolean ativo;
    private Endereco endereco;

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

    public String getTelefone()
    {
        return telefone;
    }

    public void setTelefone(String telefone)
    {
        this.telefone = telefone;
    }

    public boolean isAtivo()
    {
        return ativo;
    }

    public void setAtivo(boolean ativo)
    {
        this.ativo = ativo;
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
