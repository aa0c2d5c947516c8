/*
 * Exercises the supplier endpoints under fornecedores/secure/ end to end: an admin account from
 * cadastrar posts two suppliers, reads one back by id, sends it back changed with a PUT, deletes
 * the other and checks the listing after each step. A second test checks that a non-admin token
 * gets 401 on both listing and creating.
 */
package servicos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static servicos.AmbienteDeTeste.*;

public class FornecedorServiceTest {

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
    }

    /**
     * Collects the nome of every listed supplier so tests count by name; this keeps them valid
     * when other tests leave suppliers in the same database.
     */
    private static List<String> nomesListados(String token) {
        List<String> nomes = new ArrayList<>();
        for (Map<String, Object> f : pedir("fornecedores/secure/", token).get(LISTA)) {
            nomes.add((String) f.get("nome"));
        }
        return nomes;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adicionaLeAlteraEDesativaFornecedores() throws Exception {
        String token = (String) cadastrar("Gerente", true).get("token");
        long papelaria = pedir("fornecedores/secure/", token).post(Entity.json(json("nome", "Papelaria",
                "telefone", "1130303030", "endereco", endereco("Rua do Papel"))), Long.class);
        long grafica = pedir("fornecedores/secure/", token).post(Entity.json(json("nome", "Grafica",
                "telefone", "1140404040", "endereco", endereco("Rua da Tinta"))), Long.class);

        assertEquals(1, nomesListados(token).stream().filter("Papelaria"::equals).count());
        Map<String, Object> lido = pedir("fornecedores/secure/" + grafica + "/", token).get(Map.class);
        assertEquals("Grafica", lido.get("nome"));
        assertEquals("Rua da Tinta", ((Map<String, Object>) lido.get("endereco")).get("rua"));

        // The map just read is edited in place, nested endereco included, and sent back whole, so
        // the PUT carries the id and all other fields unchanged.
        lido.put("nome", "Grafica Nova");
        ((Map<String, Object>) lido.get("endereco")).put("rua", "Rua Nova");
        assertEquals(200, pedir("fornecedores/secure/", token).put(Entity.json(lido)).getStatus());
        Map<String, Object> alterado = pedir("fornecedores/secure/" + grafica + "/", token).get(Map.class);
        assertEquals("Grafica Nova", alterado.get("nome"));
        assertEquals("Rua Nova", ((Map<String, Object>) alterado.get("endereco")).get("rua"));

        // After the delete Papelaria must be gone from the listing while the renamed Grafica
        // appears exactly once.
        assertEquals(200, pedir("fornecedores/secure/" + papelaria + "/", token).delete().getStatus());
        List<String> nomes = nomesListados(token);
        assertEquals(0, nomes.stream().filter("Papelaria"::equals).count());
        assertEquals(1, nomes.stream().filter("Grafica Nova"::equals).count());
    }

    @Test
    public void usuarioQueNaoEAdminRecebe401() throws Exception {
        String token = (String) cadastrar("Cliente", false).get("token");
        assertEquals(401, pedir("fornecedores/secure/", token).get().getStatus());
        assertEquals(401, pedir("fornecedores/secure/", token).post(Entity.json(json("nome", "X",
                "endereco", endereco("Rua X")))).getStatus());
    }
}
