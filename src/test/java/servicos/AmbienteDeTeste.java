package servicos;

import backend.MyApplication;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import conexoes.ConexaoMysql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

import static org.junit.Assert.assertEquals;

/**
 * Starts once per test run what the tests drive: the test database made afresh from schema.sql,
 * GreenMail on the SMTP port of the test settings, and MyApplication in an embedded Jetty under
 * /rest, with WebToken in place.
 */
public final class AmbienteDeTeste {

    /** A JSON array of objects, as the list endpoints answer. */
    public static final GenericType<List<Map<String, Object>>> LISTA = new GenericType<List<Map<String, Object>>>() {
    };

    public static GreenMail greenMail;
    private static WebTarget api;
    private static Connection banco;
    private static int contador;

    public static synchronized void iniciar() throws Exception {
        // Every test class calls this. Only the first call builds the environment, and later ones
        // reuse it for the rest of the run.
        if (api != null) {
            return;
        }
        Properties configuracao = new Properties();
        try (InputStream in = AmbienteDeTeste.class.getResourceAsStream("/configuracao.properties")) {
            configuracao.load(in);
        }
        banco = DriverManager.getConnection(configuracao.getProperty("db.url"),
                configuracao.getProperty("db.usuario"), configuracao.getProperty("db.senha"));
        // The catalog is the database named in db.url.
        String nome = banco.getCatalog();
        try (Statement st = banco.createStatement();
                Scanner schema = new Scanner(ConexaoMysql.class.getResourceAsStream("/schema.sql"), "UTF-8")) {
            // Without IF EXISTS, the drop fails unless the database already exists. Dropping and
            // recreating leaves it empty.
            st.execute("DROP DATABASE " + nome);
            st.execute("CREATE DATABASE " + nome);
            // Dropping the current database leaves the connection with no default one. USE points
            // it at the new database for the schema and for sql and consulta.
            st.execute("USE " + nome);
            // The "\A" delimiter reads the whole file as one token. Splitting on every ';' means
            // schema.sql must hold no ';' inside a statement. The blank piece after the last ';'
            // is skipped.
            for (String comando : schema.useDelimiter("\\A").next().split(";")) {
                if (!comando.trim().isEmpty()) {
                    st.execute(comando);
                }
            }
        }
        // GreenMail listens where EmailService sends, so sent mail can be read back by
        // ultimoEmail.
        greenMail = new GreenMail(new ServerSetup(Integer.parseInt(configuracao.getProperty("mail.smtp.port")),
                configuracao.getProperty("mail.smtp.host"), ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Port 0 lets Jetty pick a free port, read back from the connector after start.
        Server server = new Server(0);
        ServletContextHandler contexto = new ServletContextHandler();
        contexto.addServlet(new ServletHolder(new ServletContainer(new MyApplication())), "/rest/*");
        server.setHandler(contexto);
        server.start();
        int porta = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        api = ClientBuilder.newClient().target("http://localhost:" + porta + "/rest/");
    }

    /** A request to the path under /rest/, with the user's token when one is given. */
    public static Invocation.Builder pedir(String caminho, String token) {
        Invocation.Builder pedido = api.path(caminho).request();
        // A null token sends no Authorization header, as login and registration need.
        return token == null ? pedido : pedido.header("Authorization", "Bearer " + token);
    }

    /** A JSON object of the given keys and values. */
    public static Map<String, Object> json(Object... pares) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException.
            mapa.put((String) pares[i], pares[i + 1]);
        }
        return mapa;
    }

    public static Map<String, Object> endereco(String rua) {
        return json("cep", "01000-000", "bairro", "Centro", "cidade", "S\u00e3o Paulo", "rua", rua, "numero", "10",
                "complemento", "");
    }

    /** Registers a new user through the API, makes it admin if asked, and logs it in. */
    public static Map<String, Object> cadastrar(String nome, boolean admin) throws Exception {
        String email = nome.toLowerCase() + (++contador) + "@loja.test";
        Map<String, Object> usuario = json("nome", nome, "email", email, "telefone", "1133334444", "senha", "senha1");
        assertEquals(204, pedir("login/", null).put(Entity.json(json("usuario", usuario,
                "endereco", endereco("Rua de " + nome)))).getStatus());
        if (admin) {
            // The flag is set in the database before login, so the token returned belongs to an
            // admin.
            sql("UPDATE usuarios SET is_admin = true WHERE email = ?", email);
        }
        return entrar(email, "senha1");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> entrar(String email, String senha) {
        return pedir("login/", null).post(Entity.json(json("email", email, "senha", senha)), Map.class);
    }

    /** A supplier row, with no address. */
    public static long fornecedor(String nome) throws Exception {
        return sql("INSERT INTO fornecedores (nome, telefone, endereco_id, ativo) VALUES (?, '', 0, true)", nome);
    }

    /** A product, with a stock row of each quantity at the supplier of the same place. */
    public static long produto(String nome, double preco, long[] fornecedores, int... quantidades) throws Exception {
        long id = sql("INSERT INTO produtos (nome, preco) VALUES (?, ?)", nome, preco);
        for (int i = 0; i < quantidades.length; i++) {
            sql("INSERT INTO itens_estoque (produto_id, fornecedor_id, quantidade) VALUES (?, ?, ?)",
                    id, fornecedores[i], quantidades[i]);
        }
        return id;
    }

    /** An order of the user, to its first address, of the given product ids and quantities. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> pedido(Map<String, Object> usuario, Object... idsEQuantidades) {
        // Ids and quantities alternate. An odd last value is dropped by the integer division.
        Object[] itens = new Object[idsEQuantidades.length / 2];
        for (int i = 0; i < itens.length; i++) {
            itens[i] = json("id", idsEQuantidades[2 * i], "quantidade", idsEQuantidades[2 * i + 1]);
        }
        // The user map must be a login answer, which carries "enderecos".
        Object endereco = ((List<Object>) usuario.get("enderecos")).get(0);
        return json("usuario", usuario, "endereco", endereco, "itens", itens);
    }

    private static PreparedStatement preparar(PreparedStatement st, Object... valores) throws Exception {
        for (int i = 0; i < valores.length; i++) {
            st.setObject(i + 1, valores[i]);
        }
        return st;
    }

    /** Runs an INSERT, UPDATE or DELETE; answers the generated key, or 0 when there is none. */
    public static long sql(String comando, Object... valores) throws Exception {
        try (PreparedStatement st = preparar(banco.prepareStatement(comando, Statement.RETURN_GENERATED_KEYS), valores)) {
            st.executeUpdate();
            ResultSet rs = st.getGeneratedKeys();
            // An UPDATE or DELETE yields no key, hence 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** The rows of a SELECT, each one as its values joined by "|". */
    public static List<String> consulta(String comando, Object... valores) throws Exception {
        try (PreparedStatement st = preparar(banco.prepareStatement(comando), valores)) {
            ResultSet rs = st.executeQuery();
            List<String> linhas = new ArrayList<>();
            while (rs.next()) {
                // A null first column becomes "null"; later ones append as "null" as well.
                StringBuilder linha = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    linha.append('|').append(rs.getObject(i));
                }
                linhas.add(linha.toString());
            }
            return linhas;
        }
    }

    /** The HTML of the last mail sent to the address. */
    public static String ultimoEmail(String email) throws Exception {
        // The last message is the newest one. An address with no mail throws
        // ArrayIndexOutOfBoundsException.
        MimeMessage[] emails = greenMail.getReceivedMessagesForDomain(email);
        return (String) emails[emails.length - 1].getContent();
    }
}
