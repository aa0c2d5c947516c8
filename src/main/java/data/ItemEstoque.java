/*
 * Pairs a product with a supplier and the quantity of it held in stock; the admin stock endpoints
 * in the tests exchange it as JSON with produto, fornecedor and quantidade keys.
 */
package data;

public class ItemEstoque
{
    private Produto produto;
    private Fornecedor fornecedor;
    private int quantidade;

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

    public int getQuantidade()
    {
        return quantidade;
    }

    public void setQuantidade(int quantidade)
    {
        this.quantidade = quantidade;
    }
}
