/*
 * Carries one postal address: a numeric id plus free-text fields. Every field but the id is a
 * String, numero included, so a value such as "10" or "5" is kept exactly as given.
 */
package data;

public class Endereco
{
    /**
     * Zero until set; a long, like the ids that EnderecoDao.inserir answers in EnderecoDaoTest.
     */
    private long id;
    private String cep;
    private String bairro;
    private String cidade;
    private String rua;
    private String numero;
    /**
     * The test helper endereco sends it as an empty string.
     */
    private String complemento;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getCep()
    {
        return cep;
    }

    public void setCep(String cep)
    {
        this.cep = cep;
    }

    public String getBairro()
    {
        return bairro;
    }

    public void setBairro(String bairro)
    {
        this.bairro = bairro;
    }

    public String getCidade()
    {
        return cidade;
    }

    public void setCidade(String cidade)
    {
        this.cidade = cidade;
    }

    public String getRua()
    {
        return rua;
    }

    public void setRua(String rua)
    {
        this.rua = rua;
    }

    public String getNumero()
    {
        return numero;
    }

    public void setNumero(String numero)
    {
        this.numero = numero;
    }

    public String getComplemento()
    {
        return complemento;
    }

    public void setComplemento(String complemento)
    {
        this.complemento = complemento;
    }
}
