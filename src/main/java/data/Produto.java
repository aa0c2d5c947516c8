/*
 * Holds a product with its unit price and the quantity available. ProdutoDao fills that quantity
 * with the sum of the product's stock rows.
 */
package data;

public class Produto
{
    private long id;
    private String nome;
    private double preco;
    /**
     * Zero when the product has no stock rows, which the COALESCE in ProdutoDao gives.
     */
    private int quantDisponivel;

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

    public double getPreco()
    {
        return preco;
    }

    public void setPreco(double preco)
    {
        this.preco = preco;
    }

    public int getQuantDisponivel()
    {
        return quantDisponivel;
    }

    public void setQuantDisponivel(int quantDisponivel)
    {
        this.quantDisponivel = quantDisponivel;
    }
}
