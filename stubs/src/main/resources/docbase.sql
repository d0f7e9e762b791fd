-- Stand-in for DFC: the object types of the stand-in docbase, a table a type, run when a session opens.
CREATE TABLE IF NOT EXISTS dm_workflow (r_object_id CHAR(16) PRIMARY KEY, object_name VARCHAR, r_runtime_state INTEGER);
CREATE TABLE IF NOT EXISTS dmi_workitem (r_object_id CHAR(16) PRIMARY KEY, r_workflow_id CHAR(16), r_act_def_id CHAR(16),
	r_performer_name VARCHAR, a_held_by VARCHAR, r_runtime_state INTEGER, delegatable BOOLEAN);
CREATE TABLE IF NOT EXISTS dm_document (r_object_id CHAR(16) PRIMARY KEY, object_name VARCHAR, a_is_hidden BOOLEAN,
	r_page_cnt INTEGER, i_chronicle_id CHAR(16), r_creation_date TIMESTAMP, r_full_content_size DOUBLE PRECISION, keywords VARCHAR ARRAY);
