/*
 * Plain data holder for an order: its id, timestamp, user, delivery address, line items, status
 * text and total. listarItens turns a list of ItemPedido into an HTML table. It computes line
 * totals and a grand total from quantity times unit price rather than from the total field.
 */
package data;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class Pedido
{
    private long id;
    private Date dateTime;
    private Usuario usuario;
    private Endereco endereco;
    private List<ItemPedido> itens;
    private String situacao;
    private double total;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
    }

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

    public List<ItemPedido> getItens()
    {
        return itens;
    }

    public void setItens(List<ItemPedido> itens)
    {
        this.itens = itens;
    }

    public String getSituacao()
    {
        return situacao;
    }

    public void setSituacao(String situacao)
    {
        this.situacao = situacao;
    }

    public double getTotal()
    {
        return total;
    }

    public void setTotal(double total)
    {
        this.total = total;
    }

    /**
     * resumo must not be null; an empty list still yields the header row and a Total row showing
     * R$ 0.
     */
    public static String listarItens(List<ItemPedido> resumo)
    {
        String lista = "<table style='border: 1px solid black;'><tr><th>Produto</th><th>Quantidade</th><th>Pre\u00e7o unit\u00e1rio</th><th>Total</th></tr>";
        double total = 0;
        for(ItemPedido ip: resumo)
        {
            lista += "<tr>";
            lista += "<td>" + ip.getProduto().getNome() + "</td>";
            lista += "<td>" + ip.getQuantidade() + "</td>";
            // The #.## pattern prints at most two decimals and drops trailing zeros: 4.5 gives
            // 4.5, 3.0 gives 3 and 2.456 gives 2.46.
            lista += "<td>R$ " + new DecimalFormat("#.##").format(ip.getValorUnitario()) + "</td>";
            lista += "<td>R$ " + new DecimalFormat("#.##").format(ip.getQuantidade() * ip.getValorUnitario()) + "</td>";
            lista += "</tr>";
            // Sums the unrounded products. For example, items 2 x 4.5 and 1 x 3.0 show rows of R$
            // 9 and R$ 3 and a total of R$ 12.
            total += ip.getQuantidade() * ip.getValorUnitario();
        }
        lista+="<tr><td>Total</td><td></td><td></td><td>R$ " + new DecimalFormat("#.##").format(total) + "</td></table>";
        return lista;
    }

    @Override
    public String toString()
    {
        // Nested objects print through their own toString.
        return "Pedido{" +
                "id=" + id +
                ", dateTime=" + dateTime +
                ", usuario=" + usuario +
                ", endereco=" + endereco +
                ", itens=" + itens +
                ", situacao=" + situacao +
                ", total=" + total +
                '}';
    }
}
