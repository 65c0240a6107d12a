CREATE VIEW frog_names AS SELECT name FROM frogs;
