/*
 * Exposes admin-only REST endpoints for managing users, stock items and orders, and for
 * downloading orders as CSV. Each handler first asks the request's SecurityContext whether the
 * caller is admin. It then creates a fresh DAO, makes one call and maps the outcome to a status;
 * SQLException or ClassNotFoundException is logged and becomes a 500. Users are deactivated rather
 * than removed. The two export handlers write CSV straight into the servlet response and read the
 * security context from an injected field instead of a parameter.
 */
package servicos;

import data.ItemEstoque;
import data.ItemEstoqueDao;
import data.Pedido;
import data.PedidoDao;
import data.Usuario;
import data.UsuarioDao;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

@Path("admin/secure")
public class AdminService {

    /**
     * Field-injected context, read only by the export handlers, whose sole parameter is the
     * servlet response; they treat a null here the same as a non-admin caller.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/usuarios/")
    public Response list(@Context SecurityContext sc) {
        // A refused caller gets a built 401 response; some handlers below throw
        // WebApplicationException with the same status instead, which JAX-RS turns into an
        // identical reply.
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // A new UsuarioDao is created for each request, and whatever listar returns is
            // serialized as the JSON body.
            return Response.ok(new UsuarioDao().listar(), MediaType.APPLICATION_JSON).build();
        } catch (ClassNotFoundException | SQLException ex) {
            // Logging with a null message records only the exception; the client sees a bare 500
            // with no detail.
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @DELETE
    @Path("/usuario/{id}/")
    public Response delete(@Context SecurityContext sc, @PathParam("id") long id) {
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // An admin cannot deactivate their own account: if the caller's id and the path id are
        // both 7, this returns 401 before any database access. The cast relies on the principal
        // being a Usuario, as ContextoDeSeguranca supplies.
        if (((Usuario) sc.getUserPrincipal()).getId() == id) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            UsuarioDao udao = new UsuarioDao();
            // Looking the user up first lets an unknown id answer 404 rather than reaching
            // alterar.
            Usuario u = udao.obterUsuario(id);
            if (u == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Soft delete: the row stays and only its active flag is cleared, which makes
            // LoginService.autenticar refuse that user from then on.
            u.setAtivo(false);
            udao.alterar(u);
            return Response.status(Response.Status.OK).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("/usuario/")
    public Response update(@Context SecurityContext sc, Usuario usuario) {
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Same self-protection as delete: the caller's own record cannot be edited through this
        // endpoint.
        if (((Usuario) sc.getUserPrincipal()).getId() == usuario.getId()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            UsuarioDao udao = new UsuarioDao();
            // The stored record serves two purposes: a null result gives 404, and it supplies the
            // current password hash.
            Usuario atual = udao.obterUsuario(usuario.getId());
            if (atual == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The request body is written whole, so its senha is replaced with the stored hash
            // first; otherwise whatever password the client sent would be passed to alterar in
            // place of the hash.
            usuario.setSenha(atual.getSenha());
            udao.alterar(usuario);
            return Response.status(Response.Status.OK).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/estoque/")
    public Response listItensEstoque(@Context SecurityContext sc) {
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // Same pattern as the user list, backed by ItemEstoqueDao.
            return Response.ok(new ItemEstoqueDao().listar(), MediaType.APPLICATION_JSON).build();
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/estoque/")
    public Response addItemEstoque(@Context SecurityContext sc, ItemEstoque item) {
        if (!sc.isUserInRole("admin")) {
            // Thrown rather than returned; JAX-RS converts it into the same 401 response.
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            new ItemEstoqueDao().inserir(item);
            // Success here is 202 Accepted, while the user handlers answer 200.
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/estoque/")
    public Response updateItemEstoque(@Context SecurityContext sc, ItemEstoque item) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // The whole item from the body goes straight to alterar; nothing is looked up first,
            // so this handler never produces a 404.
            new ItemEstoqueDao().alterar(item);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

    }

    @DELETE
    @Path("/estoque/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteItemEstoque(@Context SecurityContext sc, ItemEstoque item) {
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // DELETE with a JSON body: the full item, not a path id, is handed to excluir.
            new ItemEstoqueDao().excluir(item);
            return Response.status(Response.Status.OK).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

    }

    @POST
    @Path("/zerarEstoque/")
    public Response zerarEstoque(@Context SecurityContext sc, ItemEstoque item) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // zerarEstoque takes no arguments; what it resets is decided inside ItemEstoqueDao.
            new ItemEstoqueDao().zerarEstoque();
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pedidos/")
    public Response listarPedidos(@Context SecurityContext sc) throws IOException {
        if (!sc.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // Orders are returned as listar builds them, serialized to JSON.
            return Response.ok(new PedidoDao().listar(), MediaType.APPLICATION_JSON).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pedido/{id}/")
    public Response getPedido(@Context SecurityContext sc, @PathParam("id") long id) {
        try {
            // Here the role check sits inside the try, which changes nothing because isUserInRole
            // throws neither caught exception.
            if (!sc.isUserInRole("admin")) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            Pedido p = new PedidoDao().obterPedido(id);
            return Response.ok(p, MediaType.APPLICATION_JSON).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/pedido/")
    public Response updateSituacaoPedido(@Context SecurityContext sc, Pedido pedido) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // The order is saved before the customer is emailed, so a database failure sends no
            // mail. The message takes the name, email, id and situation from the request body, not
            // from the stored order.
            new PedidoDao().alterar(pedido);
            String email = "Olá <b>"+pedido.getUsuario().getNome()+"</b>,<br/><p>O seu pedido de número "+
                    pedido.getId()+" foi alterado para a situação: <b>"+pedido.getSituacao()+"<b>";
            new EmailService().sendMail(pedido.getUsuario().getEmail(), "Notificação sobre seu pedido", email);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(AdminService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/exportPedidos/")
    @Produces("application/octet-stream")
    public Response exportPedidos(@Context HttpServletResponse response) {     
        // Uses the injected field because this signature has no SecurityContext parameter.
        if (securityContext == null || !securityContext.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {            
            List<Pedido> list = new PedidoDao().listar();            
            // Day, month, four-digit year, then hour on a 24-hour clock and minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Headers are set before the output stream is written, because a servlet response can
            // no longer change its headers once it is committed.
            response.setHeader("Content-Disposition", "attachment; filename=pedidos.csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            // Fields are separated by semicolons and records end with a bare newline instead of
            // the default CRLF, so the header line reads Número do pedido;Data;Situação;... .
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            // criando header do CSV
            List<String> row = new ArrayList();
            row.add("Número do pedido");
            row.add("Data");
            row.add("Situação");
            row.add("Valor total (R$)");           
            row.add("Número do usuário");
            row.add("Usuário");
            row.add("Telefone");
            row.add("Endereço");
            row.add("Bairro");
            row.add("Cidade");
            row.add("CEP");
            // The header record is written once, before any order row, so column order here must
            // match the order of the row.add calls below.
            csvFilePrinter.printRecord(row);
            // criando linhas do CSV
            for(Pedido pedido : list) {
                row = new ArrayList();
                row.add(String.valueOf(pedido.getId()));
                row.add(sdf.format(pedido.getDateTime()));
                row.add(pedido.getSituacao());
                // The pattern #.## keeps at most two decimals and drops trailing zeros: 12.5
                // prints 12.5, 10.0 prints 10, 3.456 prints 3.46. The decimal separator follows
                // the default locale.
                row.add(new DecimalFormat("#.##").format(pedido.getTotal()));     
                row.add(String.valueOf(pedido.getUsuario().getId()));
                row.add(pedido.getUsuario().getNome());
                row.add(pedido.getUsuario().getTelefone());
                // Street and number share one cell, joined by a comma and a space, e.g. a street
                // with number 100 ends in ", 100".
                row.add(pedido.getEndereco().getRua()+", "+pedido.getEndereco().getNumero());
                row.add(pedido.getEndereco().getBairro());
                row.add(pedido.getEndereco().getCidade());
                row.add(pedido.getEndereco().getCep());                
                csvFilePrinter.printRecord(row);
            }
            // Flushing the printer pushes buffered records into the writer before the streams are
            // closed, so the whole file is in the response by this point.
            csvFilePrinter.flush(); 
            csvFilePrinter.close();
            osw.flush();
            osw.close();
        }
        catch (IOException | ClassNotFoundException | SQLException e) {
            // Unlike the other handlers, this catch does not log the exception before answering
            // 500.
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        // This 200 carries no entity; the download body is what was written to the servlet
        // response above.
        return Response.ok().build();
    }  
    
    @GET
    @Path("/exportItensPedidos/")
    @Produces("application/octet-stream")
    public Response exportItensPedidos(@Context HttpServletResponse response) {     
        if (securityContext == null || !securityContext.isUserInRole("admin")) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {            
            // Each row below reads the order's items, product and supplier, so the orders come
            // from listarDetalhado rather than listar.
            List<Pedido> list = new PedidoDao().listarDetalhado();            
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Same file name, content type and CSV format as exportPedidos; only the columns
            // differ.
            response.setHeader("Content-Disposition", "attachment; filename=pedidos.csv"); 
            response.setContentType("text/csv"); 
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(),"UTF-8");
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            // criando header do CSV
            List<String> row = new ArrayList();
            row.add("Número do pedido");
            row.add("Data");
            row.add("Situação");  
            row.add("Número do cliente");
            row.add("Cliente");
            row.add("Telefone");
            row.add("Endereço"); 
            row.add("Produto");
            row.add("Preço unitário (R$)");
            row.add("Quantidade");
            row.add("Total (R$)");
            row.add("Fornecedor");
            // The header has twelve columns, one per row.add call in the loop below.
            csvFilePrinter.printRecord(row);
            
            // criando linhas do CSV
            for(Pedido pedido : list) {
                row = new ArrayList();
                row.add(String.valueOf(pedido.getId()));
                row.add(sdf.format(pedido.getDateTime()));
                row.add(pedido.getSituacao());                 
                row.add(String.valueOf(pedido.getUsuario().getId()));
                row.add(pedido.getUsuario().getNome());
                row.add(pedido.getUsuario().getTelefone());
                row.add(pedido.getEndereco().getRua()+", "+pedido.getEndereco().getNumero());
                // Each order yields one row, built only from the first element of getItens(). An
                // order with an empty item list raises IndexOutOfBoundsException, which the catch
                // below does not cover.
                row.add(String.valueOf(pedido.getItens().get(0).getProduto().getNome()));
                row.add(new DecimalFormat("#.##").format(pedido.getItens().get(0).getValorUnitario())); 
                row.add(String.valueOf(pedido.getItens().get(0).getQuantidade()));
                // The line total is the unit price times the quantity, formatted like the prices:
                // 2.5 times 3 gives 7.5, and 4.0 times 2 gives 8.
                row.add(new DecimalFormat("#.##").format(pedido.getItens().get(0).getValorUnitario()*pedido.getItens().get(0).getQuantidade()));
                row.add(String.valueOf(pedido.getItens().get(0).getFornecedor().getNome()));
                csvFilePrinter.printRecord(row);
            }
            
            csvFilePrinter.flush(); 
            csvFilePrinter.close();
            osw.flush();
            osw.close();
        }
        catch (IOException | ClassNotFoundException | SQLException e) {
            // As in exportPedidos, IO, driver and SQL failures become a bare 500 without logging.
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        return Response.ok().build();
    }
}
