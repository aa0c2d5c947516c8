/*
 * Checks that PedidoDao.listar answers only one user's orders, newest first, each with its total
 * and its user. It writes the rows straight into the test database, so no endpoint is involved.
 */
package data;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static servicos.AmbienteDeTeste.*;

public class PedidoDaoTest {

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
    }

    /**
     * Inserts an order with address 1 and status Novo, then one item of product 1 and supplier 1
     * for each pair of the varargs: value at the even index, quantity at the next; an odd count
     * throws at the last pair.
     */
    private static long pedido(long usuario, String data, double... valoresEQuantidades) throws Exception {
        long id = sql("INSERT INTO pedidos (date_time, usuario_id, endereco_id, situacao) VALUES (?, ?, 1, 'Novo')",
                data, usuario);
        for (int i = 0; i < valoresEQuantidades.length; i += 2) {
            sql("INSERT INTO item_pedido (pedido_id, produto_id, fornecedor_id, valor_unitario, quantidade)"
                    + " VALUES (?, 1, 1, ?, ?)", id, valoresEQuantidades[i], valoresEQuantidades[i + 1]);
        }
        return id;
    }

    @Test
    public void listarDoUsuarioDaSoOsPedidosDeleDoMaisNovoAoMaisVelhoComTotais() throws Exception {
        long ana = sql("INSERT INTO usuarios (nome, email, ativo) VALUES ('Ana', 'ana.pedidos@loja.test', true)");
        long beto = sql("INSERT INTO usuarios (nome, email, ativo) VALUES ('Beto', 'beto.pedidos@loja.test', true)");
        // Totals: 2.5 x 4 + 12.5 x 1 = 22.5 for the January order and 3 x 2 = 6 for the March one.
        // Beto's order of 100 must not show up in Ana's list.
        long antigo = pedido(ana, "2025-01-10 10:00:00", 2.5, 4, 12.5, 1);
        long novo = pedido(ana, "2025-03-01 09:00:00", 3, 2);
        pedido(beto, "2025-02-01 08:00:00", 100, 1);

        List<Pedido> pedidos = new PedidoDao().listar(ana);
        assertEquals(2, pedidos.size());
        // Descending date puts the March order at index 0.
        assertEquals(novo, pedidos.get(0).getId());
        assertEquals(6.0, pedidos.get(0).getTotal(), 0.001);
        assertEquals(antigo, pedidos.get(1).getId());
        assertEquals(22.5, pedidos.get(1).getTotal(), 0.001);
        assertEquals("Ana", pedidos.get(1).getUsuario().getNome());
    }
}
