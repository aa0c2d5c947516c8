package servicos;

/**
 * Products have no endpoint; the services name this class only for their loggers.
 */
public class ProdutoService {
}
