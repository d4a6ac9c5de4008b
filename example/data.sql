DROP TABLE IF EXISTS exemplo;
CREATE TABLE exemplo (id INT PRIMARY KEY, nome VARCHAR(40));
INSERT INTO exemplo (id, nome) VALUES (1, 'Ana'), (2, 'Bruno'), (3, 'Carla');
