-- SSO integrations (044_security, SsoIntegrationEntity). config holds the SsoParameter JSON of the type.
CREATE TABLE IF NOT EXISTS iam_sso_integration (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    creator_id         BIGINT       NULL,
    name               VARCHAR(128) NOT NULL,
    type               VARCHAR(32)  NOT NULL,
    config             TEXT         NULL,
    default_role_names VARCHAR(1024) NULL,
    local_auth_enabled TINYINT(1)   NULL,
    enabled            TINYINT(1)   NULL,
    create_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_iam_sso_integration_name (name)
);
