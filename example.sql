-- A sample docbase for ExampleHost: a running workflow with two dormant workitems, one of them delegatable,
-- and a halted workflow with a paused workitem.
INSERT INTO dm_workflow (r_object_id, object_name, r_runtime_state) VALUES
	('4d00000180000101', 'invoice approval', 1),
	('4d00000180000102', 'contract review', 3);
INSERT INTO dmi_workitem (r_object_id, r_workflow_id, r_act_def_id, r_performer_name, a_held_by, r_runtime_state, delegatable) VALUES
	('4a00000180000201', '4d00000180000101', '4c00000180000301', 'alice', NULL, 0, TRUE),
	('4a00000180000202', '4d00000180000101', '4c00000180000302', 'bob', NULL, 0, FALSE),
	('4a00000180000203', '4d00000180000102', '4c00000180000303', 'carol', NULL, 3, FALSE);
