CREATE TABLE IF NOT EXISTS tenant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL UNIQUE,
    name VARCHAR(128),
    description VARCHAR(512),
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS datasource_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    name VARCHAR(128),
    type VARCHAR(32),
    url VARCHAR(512),
    username VARCHAR(128),
    password VARCHAR(128),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS resource_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    name VARCHAR(128),
    rule_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_queue (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    last_pull_time DATETIME,
    task_cnt INT DEFAULT 0,
    total_task_cnt INT DEFAULT 0,
    wait_task_cnt INT DEFAULT 0,
    resource_group_id BIGINT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS resource_file (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    code VARCHAR(128) NOT NULL,
    name VARCHAR(255),
    description VARCHAR(512),
    content_type VARCHAR(128),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_tenant_code (tenant_id, code)
);

CREATE TABLE IF NOT EXISTS resource_file_chunk (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_id BIGINT NOT NULL,
    seq INT NOT NULL,
    content MEDIUMBLOB,
    KEY idx_file (file_id, seq)
);

CREATE TABLE IF NOT EXISTS task_process (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    workspace_id VARCHAR(64),
    name VARCHAR(255),
    status INT DEFAULT 0,
    data TEXT,
    strategy_config TEXT,
    plugin_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    delete_operator VARCHAR(64),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    guid VARCHAR(128),
    tenant_id VARCHAR(64),
    workspace_id VARCHAR(64),
    type VARCHAR(64),
    data TEXT,
    strategy_config TEXT,
    plugin_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_tenant_guid (tenant_id, guid),
    KEY idx_process (process_id)
);

CREATE TABLE IF NOT EXISTS task_relation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    pre_id BIGINT,
    post_id BIGINT,
    pre_guid VARCHAR(128),
    post_guid VARCHAR(128),
    KEY idx_pre (pre_id),
    KEY idx_post (post_id)
);

CREATE TABLE IF NOT EXISTS schedule_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    process_id BIGINT,
    schedule_type VARCHAR(16),
    cron VARCHAR(128),
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    process_id BIGINT,
    tenant_id VARCHAR(64),
    status INT,
    start_time DATETIME(3),
    end_time DATETIME(3),
    param TEXT,
    process_instance_ids VARCHAR(512),
    post_task_ids TEXT,
    resource_group_id BIGINT,
    message TEXT,
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_task (task_id),
    KEY idx_status (status)
);

CREATE TABLE IF NOT EXISTS task_process_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    start_task_id BIGINT,
    command_type VARCHAR(32),
    process_task_type VARCHAR(32),
    trigger_type VARCHAR(16),
    status INT,
    tenant_id VARCHAR(64),
    operator VARCHAR(64),
    remark VARCHAR(512),
    params TEXT,
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cluster_node (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL,
    gmt_create DATETIME DEFAULT CURRENT_TIMESTAMP,
    gmt_update DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_ip_port (ip, port)
);
