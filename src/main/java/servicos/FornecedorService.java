/*
 * Admin-only REST endpoints that list, read, create, update and deactivate suppliers. Every
 * handler checks the admin role first. Refusal is a thrown 401 WebApplicationException, except in
 * delete, which returns the 401 response. Database failures are logged and become 500. Read
 * handlers return the entity and let JAX-RS serialize it to JSON, while add and update return an
 * id as the body.
 */
package servicos;

import data.Fornecedor;
import data.FornecedorDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

@Path("fornecedores")
public class FornecedorService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/secure/")
    public List<Fornecedor> list(@Context SecurityContext sc) throws IOException {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // A new FornecedorDao is created per call, and the list is serialized to JSON as
            // returned.
            return new FornecedorDao().listar();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(FornecedorService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/secure/{id}/")
    public Fornecedor get(@Context SecurityContext sc, @PathParam("id") long id) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // The body is whatever obterFornecedor returns for the path id.
            return new FornecedorDao().obterFornecedor(id);
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(FornecedorService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/secure/")
    public long add(@Context SecurityContext sc, Fornecedor fornecedor) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            // The long that inserir returns is sent back as plain text, so the client reads it
            // directly from the response body.
            return new FornecedorDao().inserir(fornecedor);
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(FornecedorService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/secure/")
    public long update(@Context SecurityContext sc, Fornecedor fornecedor) {
        if (!sc.isUserInRole("admin")) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            new FornecedorDao().alterar(fornecedor);
            // Echoes the id from the request body; it is not read back from the database after
            // alterar.
            return fornecedor.getId();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(FornecedorService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @DELETE
    @Path("/secure/{id}/")
    public Response delete(@Context SecurityContext sc, @PathParam("id") long id) {
        if (!sc.isUserInRole("admin")) {
            // Returned rather than thrown, unlike the other handlers in this class; the client
            // sees the same 401 either way.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            FornecedorDao fdao = new FornecedorDao();
            Fornecedor f = fdao.obterFornecedor(id);
            // Soft delete: the supplier is fetched, its active flag is cleared and the whole
            // record is written back, so the row remains.
            f.setAtivo(false);
            fdao.alterar(f);
            return Response.status(Response.Status.OK).build();
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(FornecedorService.class.getName()).log(Level.SEVERE, null, ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

}
