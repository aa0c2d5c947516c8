/*
 * Drives the admin endpoints over HTTP against the embedded server of AmbienteDeTeste, with one
 * admin registered once for the whole class. Each test builds its own users, suppliers, products
 * and orders through the helpers. It checks answers by status code and JSON, and checks effects by
 * reading the database or the mail that GreenMail caught. Emails made unique by the helper's
 * counter keep the tests' rows apart, since all share one database.
 */
package servicos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static servicos.AmbienteDeTeste.*;

public class AdminServiceTest {

    /**
     * Token of the admin user; set once in antes and used by every test.
     */
    private static String admin;

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
        // cadastrar marks the user is_admin in the database before it logs in, so this token
        // belongs to an admin.
        admin = (String) cadastrar("Chefe", true).get("token");
    }

    /**
     * Answers the JSON object with the given id, or null. Ids come from JSON as Integer, so equals
     * matches only an Integer argument; that is why one caller casts with (int).
     */
    private static Map<String, Object> comId(List<Map<String, Object>> lista, Object id) {
        for (Map<String, Object> item : lista) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void listaAlteraMantendoASenhaEDesativaUsuarios() throws Exception {
        Map<String, Object> cliente = cadastrar("Lia", false);
        // The listing must include the new client, found by its id.
        Map<String, Object> listado = comId(pedir("admin/secure/usuarios/", admin).get(LISTA), cliente.get("id"));
        assertEquals(cliente.get("email"), listado.get("email"));

        listado.put("nome", "Lia Souza");
        assertEquals(200, pedir("admin/secure/usuario/", admin).put(Entity.json(listado)).getStatus());
        // Logging in again with senha1 shows that the PUT changed the name and left the password
        // working.
        assertEquals("Lia Souza", entrar((String) cliente.get("email"), "senha1").get("nome"));

        // The DELETE deactivates the user instead of removing it: the user leaves the listing, but
        // its row stays with ativo false.
        assertEquals(200, pedir("admin/secure/usuario/" + cliente.get("id") + "/", admin).delete().getStatus());
        assertEquals(null, comId(pedir("admin/secure/usuarios/", admin).get(LISTA), cliente.get("id")));
        assertEquals(Arrays.asList("false"), consulta("SELECT ativo FROM usuarios WHERE id = ?", cliente.get("id")));
    }

    @Test
    public void soAdminEntraEAdminNaoAlteraNemDesativaASiMesmo() throws Exception {
        // A valid token of a non-admin user: each admin path tried must answer 401.
        String cliente = (String) cadastrar("Curioso", false).get("token");
        assertEquals(401, pedir("admin/secure/usuarios/", cliente).get().getStatus());
        assertEquals(401, pedir("admin/secure/pedidos/", cliente).get().getStatus());
        assertEquals(401, pedir("admin/secure/exportPedidos/", cliente).get().getStatus());

        // login/secure/ answers the logged user, which gives the admin's own id.
        Map<String, Object> eu = pedir("login/secure/", admin).get(Map.class);
        // An admin may neither deactivate nor demote itself. Both requests get 401, and the row
        // keeps is_admin and ativo true.
        assertEquals(401, pedir("admin/secure/usuario/" + eu.get("id") + "/", admin).delete().getStatus());
        eu.put("admin", false);
        assertEquals(401, pedir("admin/secure/usuario/", admin).put(Entity.json(eu)).getStatus());
        assertEquals(Arrays.asList("true|true"), consulta("SELECT is_admin, ativo FROM usuarios WHERE id = ?", eu.get("id")));
    }

    @Test
    public void adicionaListaAlteraRemoveEZeraEstoque() throws Exception {
        long fornecedor = fornecedor("Zeta");
        // Borracha starts with no stock row; Regua gets 7 at Zeta. The item JSON names product and
        // supplier by id only.
        long borracha = produto("Borracha", 1.5, new long[0]);
        long regua = produto("Regua", 3, new long[] {fornecedor}, 7);
        Map<String, Object> item = json("produto", json("id", borracha), "fornecedor", json("id", fornecedor), "quantidade", 5);

        assertEquals(202, pedir("admin/secure/estoque/", admin).post(Entity.json(item)).getStatus());
        List<String> linhas = new ArrayList<>();
        for (Map<String, Object> ie : pedir("admin/secure/estoque/", admin).get(LISTA)) {
            linhas.add(((Map<?, ?>) ie.get("produto")).get("nome") + "|" + ((Map<?, ?>) ie.get("fornecedor")).get("nome")
                    + "|" + ie.get("quantidade"));
        }
        // containsAll lets rows from other tests sit in the same listing.
        assertTrue(linhas.containsAll(Arrays.asList("Borracha|Zeta|5", "Regua|Zeta|7")));

        item.put("quantidade", 8);
        // The PUT sets the existing row to 8: the query finds one row, holding 8.
        assertEquals(202, pedir("admin/secure/estoque/", admin).put(Entity.json(item)).getStatus());
        assertEquals(Arrays.asList("8"), consulta("SELECT quantidade FROM itens_estoque WHERE produto_id = ?", borracha));

        // The Jersey client refuses a body on DELETE unless compliance validation is off; here the
        // body names the row to delete.
        assertEquals(200, pedir("admin/secure/estoque/", admin)
                .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true)
                .method("DELETE", Entity.json(item)).getStatus());
        assertEquals(0, consulta("SELECT quantidade FROM itens_estoque WHERE produto_id = ?", borracha).size());

        // zerarEstoque sets every stock row to 0, so the distinct quantities reduce to the single
        // value 0.
        assertEquals(202, pedir("admin/secure/zerarEstoque/", admin).post(Entity.json("")).getStatus());
        assertEquals(Arrays.asList("0"), consulta("SELECT DISTINCT quantidade FROM itens_estoque"));
    }

    /**
     * Orders 2 Cola at 4.5 from a new supplier with the client's own token, then reads the order
     * id from the database. get(0) relies on the client having no other order.
     */
    private static long pedidoDe(Map<String, Object> cliente) throws Exception {
        long fornecedor = fornecedor("Eta");
        long cola = produto("Cola", 4.5, new long[] {fornecedor}, 10);
        assertEquals(202, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(cliente, cola, 2))).getStatus());
        return Long.parseLong(consulta("SELECT id FROM pedidos WHERE usuario_id = ?", cliente.get("id")).get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listaLeEMudaASituacaoDePedidosAvisandoOCliente() throws Exception {
        Map<String, Object> cliente = cadastrar("Rui", false);
        long id = pedidoDe(cliente);

        // Total 2 x 4.5 = 9.0; the cast matches the Integer id from JSON.
        Map<String, Object> listado = comId(pedir("admin/secure/pedidos/", admin).get(LISTA), (int) id);
        assertEquals(9.0, listado.get("total"));
        assertEquals("Novo", listado.get("situacao"));

        Map<String, Object> lido = pedir("admin/secure/pedido/" + id + "/", admin).get(Map.class);
        Map<String, Object> item = ((List<Map<String, Object>>) lido.get("itens")).get(0);
        assertEquals("Cola|Eta|2|4.5", ((Map<?, ?>) item.get("produto")).get("nome") + "|"
                + ((Map<?, ?>) item.get("fornecedor")).get("nome") + "|" + item.get("quantidade") + "|" + item.get("valorUnitario"));

        lido.put("situacao", "Enviado");
        // The new status is checked in the row and in the last mail to the client, whose HTML
        // names the order number and the status.
        assertEquals(202, pedir("admin/secure/pedido/", admin).put(Entity.json(lido)).getStatus());
        assertEquals(Arrays.asList("Enviado"), consulta("SELECT situacao FROM pedidos WHERE id = ?", id));
        assertTrue(ultimoEmail((String) cliente.get("email")).contains("n\u00famero " + id + " foi alterado para a situa\u00e7\u00e3o: <b>Enviado"));
    }

    /**
     * Fetches a CSV export and checks that it is text/csv. It keeps the header plus the lines of
     * the given order, each cut to start at its second ';', so a line "12;<date>;Novo;..." becomes
     * ";Novo;...", leaving out the number and the date.
     */
    private static List<String> csv(String caminho, long pedido) {
        Response resposta = pedir(caminho, admin).get();
        assertEquals(200, resposta.getStatus());
        assertEquals("text/csv", resposta.getMediaType().toString());
        String[] linhas = resposta.readEntity(String.class).split("\n");
        List<String> escolhidas = new ArrayList<>(Arrays.asList(linhas[0]));
        for (String linha : linhas) {
            if (linha.startsWith(pedido + ";")) {
                escolhidas.add(linha.substring(linha.indexOf(';', linha.indexOf(';') + 1)));
            }
        }
        return escolhidas;
    }

    @Test
    public void exportaPedidosEItensEmCsv() throws Exception {
        Map<String, Object> cliente = cadastrar("Ivo", false);
        long id = pedidoDe(cliente);
        Object numero = cliente.get("id");

        // In the expected lines the total 9 has no decimals while the unit price keeps 4.5, and
        // the address joins rua and numero as "Rua de Ivo, 10".
        assertEquals(Arrays.asList("N\u00famero do pedido;Data;Situa\u00e7\u00e3o;Valor total (R$);N\u00famero do usu\u00e1rio;Usu\u00e1rio;"
                + "Telefone;Endere\u00e7o;Bairro;Cidade;CEP",
                ";Novo;9;" + numero + ";Ivo;1133334444;Rua de Ivo, 10;Centro;S\u00e3o Paulo;01000-000"),
                csv("admin/secure/exportPedidos/", id));
        assertEquals(Arrays.asList("N\u00famero do pedido;Data;Situa\u00e7\u00e3o;N\u00famero do cliente;Cliente;Telefone;"
                + "Endere\u00e7o;Produto;Pre\u00e7o unit\u00e1rio (R$);Quantidade;Total (R$);Fornecedor",
                ";Novo;" + numero + ";Ivo;1133334444;Rua de Ivo, 10;Cola;4.5;2;9;Eta"),
                csv("admin/secure/exportItensPedidos/", id));
    }
}
