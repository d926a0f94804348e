-- The tables of ConnectionHandler.

-- A registered feature type: its name and its xsd:element declaration.
CREATE TABLE IF NOT EXISTS feature_type (
    namespace text NOT NULL,
    local_name text NOT NULL,
    declaration text NOT NULL,
    PRIMARY KEY (namespace, local_name)
);

-- An inserted feature, as XML text, in insertion order.
CREATE TABLE IF NOT EXISTS feature (
    id bigserial PRIMARY KEY,
    namespace text NOT NULL,
    local_name text NOT NULL,
    content text NOT NULL
);

-- A registered coordinate system transformation, with its matrix as encode() writes it.
CREATE TABLE IF NOT EXISTS coordinate_system_transformation (
    identifier text PRIMARY KEY,
    source_crs text,
    target_crs text,
    source_dimension bigint NOT NULL,
    target_dimension bigint NOT NULL,
    matrix text NOT NULL,
    trans_error_description text
);
