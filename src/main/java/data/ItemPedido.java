/*
 * Holds one line of an order: which product, from which supplier, its unit price and quantity. Its
 * JSON carries the price only as valorUnitario, because getPreco returns the same field and
 * JsonIgnore keeps it out.
 */
package data;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ItemPedido
{
    private long id;
    private Produto produto;
    private Fornecedor fornecedor;
    /**
     * Unit price of the line; the tests' totals are sums of this times quantidade, e.g. 4.5 x 2 =
     * 9.
     */
    private double valorUnitario;
    private int quantidade;

    public ItemPedido()
    {
    }

    /**
     * The id comes last. The fields take the values as passed, with no check of sign or range.
     */
    public ItemPedido(Produto produto, Fornecedor fornecedor, double valorUnitario, int quantidade, long id)
    {
        this.produto = produto;
        this.fornecedor = fornecedor;
        this.valorUnitario = valorUnitario;
        this.quantidade = quantidade;
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Produto getProduto()
    {
        return produto;
    }

    public void setProduto(Produto produto)
    {
        this.produto = produto;
    }

    public Fornecedor getFornecedor()
    {
        return fornecedor;
    }

    public void setFornecedor(Fornecedor fornecedor)
    {
        this.fornecedor = fornecedor;
    }

    public double getValorUnitario()
    {
        return valorUnitario;
    }

    public void setValorUnitario(double valorUnitario)
    {
        this.valorUnitario = valorUnitario;
    }

    public int getQuantidade()
    {
        return quantidade;
    }

    public void setQuantidade(int quantidade)
    {
        this.quantidade = quantidade;
    }

    /**
     * The same unit price as getValorUnitario.
     */
    @JsonIgnore
    public double getPreco()
    {
        return valorUnitario;
    }
}
