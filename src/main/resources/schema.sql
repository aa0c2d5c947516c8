-- Tables of the DAOs in data/, loaded with: mariadb -uroot loja < src/main/resources/schema.sql
CREATE TABLE IF NOT EXISTS usuarios (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nome VARCHAR(255),
    email VARCHAR(255),
    telefone VARCHAR(50),
    senha VARCHAR(255),
    is_admin BOOLEAN NOT NULL DEFAULT false,
    ativo BOOLEAN NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS enderecos (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cep VARCHAR(20),
    bairro VARCHAR(255),
    cidade VARCHAR(255),
    rua VARCHAR(255),
    numero VARCHAR(20),
    complemento VARCHAR(255),
    ativo BOOLEAN NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS endereco_usuario (
    endereco_id BIGINT NOT NULL,
    usuario_id BIGINT NOT NULL,
    PRIMARY KEY (endereco_id, usuario_id)
);

CREATE TABLE IF NOT EXISTS fornecedores (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nome VARCHAR(255),
    telefone VARCHAR(50),
    endereco_id BIGINT,
    ativo BOOLEAN NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS produtos (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nome VARCHAR(255),
    preco DECIMAL(10,2) NOT NULL
);

CREATE TABLE IF NOT EXISTS itens_estoque (
    produto_id BIGINT NOT NULL,
    fornecedor_id BIGINT NOT NULL,
    quantidade INT NOT NULL,
    PRIMARY KEY (produto_id, fornecedor_id)
);

CREATE TABLE IF NOT EXISTS pedidos (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    date_time DATETIME NOT NULL,
    usuario_id BIGINT NOT NULL,
    endereco_id BIGINT NOT NULL,
    situacao VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS item_pedido (
    pedido_id BIGINT NOT NULL,
    produto_id BIGINT NOT NULL,
    fornecedor_id BIGINT NOT NULL,
    valor_unitario DECIMAL(10,2) NOT NULL,
    quantidade INT NOT NULL
);
