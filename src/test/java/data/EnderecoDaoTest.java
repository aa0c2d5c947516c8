/*
 * Checks EnderecoDao against the test database. A user is created with one address and gets two
 * more; one is edited and one is deactivated, then the listing and the single reads are compared.
 */
package data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static servicos.AmbienteDeTeste.*;

public class EnderecoDaoTest {

    @BeforeClass
    public static void antes() throws Exception {
        iniciar();
    }

    /**
     * Sets only cep, cidade, rua and numero; the rua alone tells the addresses apart in the
     * assertions.
     */
    private static Endereco endereco(String rua) {
        Endereco e = new Endereco();
        e.setCep("20000-000");
        e.setCidade("Rio");
        e.setRua(rua);
        e.setNumero("5");
        return e;
    }

    private static List<String> ruas(List<Endereco> enderecos) {
        List<String> ruas = new ArrayList<>();
        for (Endereco e : enderecos) {
            ruas.add(e.getRua());
        }
        return ruas;
    }

    @Test
    public void adicionaAlteraEDesativaEnderecosDoUsuario() throws Exception {
        Usuario usuario = new Usuario();
        usuario.setEmail("livro@loja.test");
        long idUsuario = new UsuarioDao().inserir(usuario, endereco("Rua Um"));
        EnderecoDao dao = new EnderecoDao();
        long casa = dao.inserir(endereco("Rua Dois"), idUsuario);
        long trabalho = dao.inserir(endereco("Rua Tres"), idUsuario);

        Endereco mudado = dao.obterEndereco(casa);
        mudado.setRua("Rua Dois B");
        assertEquals(1, dao.alterar(mudado));
        // excluir answers 1 for the one row it changes, like alterar above.
        assertEquals(1, dao.excluir(trabalho));

        // The excluded address drops out of listar, which keeps the registration address first and
        // shows the edited street.
        assertEquals(Arrays.asList("Rua Um", "Rua Dois B"), ruas(dao.listar(idUsuario)));
        // Yet obterEndereco still finds the excluded address, so excluir deactivates the row and
        // does not delete it.
        assertEquals("Rua Tres", dao.obterEndereco(trabalho).getRua());
        // An id 1000 past the last one has no row, so the read answers null.
        assertEquals(null, dao.obterEndereco(trabalho + 1000));
    }
}
