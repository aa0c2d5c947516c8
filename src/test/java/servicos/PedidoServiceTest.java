/*
 * Tests placing orders under pedido/secure/: helpers create suppliers, products with stock per
 * supplier and a client, then a posted order is checked in the item_pedido, itens_estoque and
 * pedidos tables and in the mail the client gets. Failing orders must leave stock and orders
 * untouched, a client may not order for another user, and an error must not leave database
 * connections open.
 */
package servicos;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static servicos.AmbienteDeTeste.*;

public class PedidoServiceTest {

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
    }

    @Test
    public void pedidoTiraEstoqueFornecedorAFornecedorGuardaItensEEnviaResumo() throws Exception {
        long[] fornecedores = {fornecedor("Alfa"), fornecedor("Beta")};
        // Caneta gets stock 3 from Alfa and 5 from Beta, following the fornecedores array; Caderno
        // gets 2 from Alfa only.
        long caneta = produto("Caneta", 2.5, fornecedores, 3, 5);
        long caderno = produto("Caderno", 12.5, fornecedores, 2);
        Map<String, Object> cliente = cadastrar("Comprador", false);

        assertEquals(202, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(cliente, caneta, 4, caderno, 1))).getStatus());

        // Ordering 4 canetas takes all 3 from Alfa before 1 from Beta, each saved as its own item
        // line with the unit price, so Caneta stock ends at 0 and 4 and Caderno at 2 - 1 = 1.
        assertEquals(Arrays.asList("Caneta|Alfa|3|2.50", "Caneta|Beta|1|2.50", "Caderno|Alfa|1|12.50"),
                consulta("SELECT p.nome, f.nome, ip.quantidade, ip.valor_unitario FROM item_pedido ip"
                        + " JOIN produtos p ON p.id = ip.produto_id JOIN fornecedores f ON f.id = ip.fornecedor_id"
                        + " JOIN pedidos pe ON pe.id = ip.pedido_id WHERE pe.usuario_id = ? ORDER BY p.id, f.id",
                        cliente.get("id")));
        assertEquals(Arrays.asList("0", "4", "1"), consulta("SELECT quantidade FROM itens_estoque"
                + " WHERE produto_id IN (?, ?) ORDER BY produto_id, fornecedor_id", caneta, caderno));

        String email = ultimoEmail((String) cliente.get("email"));
        String numero = consulta("SELECT id FROM pedidos WHERE usuario_id = ?", cliente.get("id")).get(0);
        assertTrue(email.contains("O n\u00famero do pedido \u00e9: " + numero + "."));
        // Line totals are quantity times unit price, 4 × 2.5 = 10, and the total is 10 + 12.5 =
        // 22.5; whole amounts print without decimals.
        assertTrue(email.contains("<td>Caneta</td><td>4</td><td>R$ 2.5</td><td>R$ 10</td>"));
        assertTrue(email.contains("<td>Caderno</td><td>1</td><td>R$ 12.5</td><td>R$ 12.5</td>"));
        assertTrue(email.contains("<td>Total</td><td></td><td></td><td>R$ 22.5</td>"));
    }

    @Test
    public void pedidoEmNomeDeOutroUsuarioRecebe401() throws Exception {
        long caneta = produto("Caneta azul", 2, new long[] {fornecedor("Gama")}, 10);
        Map<String, Object> cliente = cadastrar("Honesto", false);
        Map<String, Object> outro = cadastrar("Outro", false);

        // The token belongs to cliente while the order names outro, so it gets 401 and the stock
        // of 10 stays as it was.
        assertEquals(401, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(outro, caneta, 1))).getStatus());
        assertEquals(Arrays.asList("10"), consulta("SELECT quantidade FROM itens_estoque WHERE produto_id = ?", caneta));
    }

    /**
     * The timeout fails the test after 60 seconds rather than letting it wait forever.
     */
    @Test(timeout = 60000)
    public void pedidoAcimaDoEstoqueERecusadoEDeixaOEstoqueComoEstava() throws Exception {
        long[] fornecedores = {fornecedor("Delta"), fornecedor("Epsilon")};
        long lapis = produto("Lapis", 1, fornecedores, 2, 3);
        long borracha = produto("Borracha branca", 1, fornecedores, 4);
        Map<String, Object> cliente = cadastrar("Guloso", false);

        // Lapis has 2 + 3 = 5 in stock across both suppliers, so ordering 6 fails even though the
        // Borracha line before it fits; the three stock rows must keep their starting values and
        // no pedidos row may remain.
        assertEquals(500, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(cliente, borracha, 1, lapis, 6))).getStatus());
        // the same product on two lines, more than its stock in all
        assertEquals(500, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(cliente, lapis, 3, lapis, 3))).getStatus());
        assertEquals(Arrays.asList("2", "3", "4"), consulta("SELECT quantidade FROM itens_estoque WHERE produto_id IN (?, ?)"
                + " ORDER BY produto_id, fornecedor_id", lapis, borracha));
        assertEquals(0, consulta("SELECT id FROM pedidos WHERE usuario_id = ?", cliente.get("id")).size());
    }

    @Test
    public void pedidoQueTerminaEmErroFechaAsConexoesQueAbriu() throws Exception {
        Map<String, Object> cliente = cadastrar("Distraido", false);
        // Counts the server processes connected to the current database, taken before and after
        // the failing order.
        String conexoes = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()";
        Thread.sleep(1000); // the connections of the login above close just after its answer
        List<String> antes = consulta(conexoes);

        // a product that is not in the shop
        assertEquals(500, pedir("pedido/secure/", (String) cliente.get("token"))
                .post(Entity.json(pedido(cliente, 999999, 1))).getStatus());
        Thread.sleep(1000);
        assertEquals(antes, consulta(conexoes));
    }
}
