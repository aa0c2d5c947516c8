/*
 * Takes an order posted as JSON by a logged-in user, draws each product's quantity from the stock
 * entries, saves the order and emails the buyer a confirmation in HTML. The endpoint checks
 * ownership and then hands off to the save routine. The save routine loads every stock entry once
 * and changes those in-memory objects as it draws from them, persisting each change right away. On
 * any shortfall, devolverEstoque walks the same objects to put back what was already drawn.
 */
package servicos;

import data.ItemEstoque;
import data.ItemEstoqueDao;
import data.ItemPedido;
import data.Pedido;
import data.PedidoDao;
import data.Produto;
import data.ProdutoDao;
import data.Usuario;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

@Path("pedido")
public class PedidoService {
    
    /**
     * Answers 202 ACCEPTED once the order is saved, and 401 when the order's user id differs from
     * the authenticated principal's id.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/secure/")
    public Response inserir(@Context SecurityContext sc, Pedido pedido){
        if(((Usuario) sc.getUserPrincipal()).getId() == pedido.getUsuario().getId()){
            this.salvarPedido(pedido);
            return Response.status(Status.ACCEPTED).build();
        }
        
        throw new WebApplicationException(Status.UNAUTHORIZED);
    }
    
    /**
     * Every order item ends up split into one line per stock entry it drew from, each carrying
     * that entry's supplier. With 5 units ordered and entries A=3 and B=4, A drops to 0 and B to
     * 2, and the order gets two lines: (A, 3) and (B, 2).
     */
    private Pedido salvarPedido(Pedido pedido){
        try{
            PedidoDao pedidoDao = new PedidoDao();
            ProdutoDao produtoDao = new ProdutoDao();
            ItemEstoqueDao ieDao = new ItemEstoqueDao();
            // The stock entries are read once, so later updates and any give-back act on these
            // same objects.
            List<ItemEstoque> itensEstoque = ieDao.listar();
            
            List<ItemPedido> resumoPedido = new ArrayList<>();
            // resumoPedido keeps one line per requested item for the email, while novaLista keeps
            // the per-supplier split that is saved. novaLista collects lines across all items, so
            // a later failure also gives back stock taken for earlier items.
            List<ItemPedido> novaLista = new ArrayList<>();
            
            for(ItemPedido ip : pedido.getItens()){
                // The item's id is used as the product id for the lookup.
                Produto produto = produtoDao.obterProduto(ip.getId());
                ip.setProduto(produto);
                ip.setValorUnitario(produto.getPreco());

                int quantidade = ip.getQuantidade();
                // This loop body runs at most once, because it ends with quantidade at 0 or with
                // an exception.
                while (quantidade > 0){
                    if(ip.getQuantidade() > produto.getQuantDisponivel()){
                        System.out.println("Erro na quantidade disponível de "+ip);
                        devolverEstoque(novaLista, itensEstoque);
                        throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
                    }
                    
                    // This is recorded before the stock is walked, with the full requested
                    // quantity.
                    resumoPedido.add(new ItemPedido(produto, null, ip.getPreco(), quantidade, ip.getId()));
                    
                    // Entries already at 0 are skipped, so no zero-quantity line is added to
                    // novaLista.
                    for(ItemEstoque ie : itensEstoque){
                        if((ie.getProduto().getId() == produto.getId()) && (ie.getQuantidade() != 0)){
                            ieDao = new ItemEstoqueDao();
                            //Se o estoque tiver tudo que precisamos, setamos e saimos do for e do while.
                            if(quantidade <= ie.getQuantidade()){
                                ie.setQuantidade(ie.getQuantidade()-quantidade);
                                ieDao.alterar(ie);
                                ip.setQuantidade(quantidade);
                                ip.setFornecedor(ie.getFornecedor());
                                novaLista.add(new ItemPedido(ip.getProduto(), ip.getFornecedor(), ip.getPreco(),
                                    ip.getQuantidade(), ip.getId()));
                                quantidade = 0;
                                break;
                            }
                            else{
                                //Se não tiver tudo que precisamos, subtraimos a quantidade requisitada.
                                    //O número do fornecedor só é setado nessas duas condições para dar certo.
                                quantidade = quantidade - ie.getQuantidade();
                                ip.setFornecedor(ie.getFornecedor());
                                ip.setQuantidade(ie.getQuantidade());
                                ie.setQuantidade(0);
                                ieDao.alterar(ie);
                                novaLista.add(new ItemPedido(ip.getProduto(), ip.getFornecedor(), ip.getPreco(),
                                    ip.getQuantidade(), ip.getId()));
                            }
                        }
                    }
                    //Se os itens de estoque não cobriram a quantidade, outra volta não tiraria mais nada.
                    if(quantidade > 0){
                        devolverEstoque(novaLista, itensEstoque);
                        throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
                    }
                }
            }
            
            // The client's item list is replaced by the per-supplier split before inserting, and
            // the generated id is stored on the order for the email.
            pedido.setItens(novaLista);
            pedido.setId(pedidoDao.inserir(pedido));
            // The user's name, street and house number are HTML-escaped before being put into the
            // message body.
            String email = "Olá <b>"+escaparHtml(pedido.getUsuario().getNome())+"</b>,<br/><p>O número do pedido é: "+pedido.getId()+"."
                    + "<br/>Seu pedido foi realizado com sucesso, confira a lista dos produtos comprados:<br/>"+
                    Pedido.listarItens(resumoPedido) +"<p>Endereço da entrega: "+escaparHtml(pedido.getEndereco().getRua())+
                    ", "+escaparHtml(pedido.getEndereco().getNumero())+"<br/>Você será notificado quando seu pedido sair para entrega.</p>";
           new EmailService().sendMail(pedido.getUsuario().getEmail(), 
                   "Pedido realizado com sucesso!", email);
            
            return pedido;
            
        }catch(SQLException | ClassNotFoundException ex){
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }
    
    //Devolve aos itens de estoque o que os itens do pedido já tiraram deles.
    private static void devolverEstoque(List<ItemPedido> tirados, List<ItemEstoque> itensEstoque) throws SQLException, ClassNotFoundException{
        // Each drawn line is matched to its stock entry by product id and supplier id. Its
        // quantity is added back and saved, restoring the value the entry had before this order.
        ItemEstoqueDao ieDao = new ItemEstoqueDao();
        for(ItemPedido tirado : tirados){
            for(ItemEstoque ie : itensEstoque){
                if((ie.getProduto().getId() == tirado.getProduto().getId()) && (ie.getFornecedor().getId() == tirado.getFornecedor().getId())){
                    ie.setQuantidade(ie.getQuantidade() + tirado.getQuantidade());
                    ieDao.alterar(ie);
                }
            }
        }
    }
    
    /**
     * String.valueOf makes a null value come out as the text "null". Only the five characters
     * below are replaced; everything else is copied as is.
     */
    private static String escaparHtml(Object valor){
        String texto = String.valueOf(valor);
        StringBuilder sb = new StringBuilder(texto.length());
        for(char c : texto.toCharArray()){
            switch(c){
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
