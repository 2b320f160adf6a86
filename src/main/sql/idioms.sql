-- Idioms database: examples are separated by "^^^", or '' when there are none.
CREATE TABLE idioms (id INTEGER PRIMARY KEY, category TEXT NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, examples TEXT NOT NULL);

INSERT INTO idioms VALUES
(1, 'Animals', 'Let the cat out of the bag', 'To tell a secret by mistake', 'He let the cat out of the bag about the party.^^^Don''t let the cat out of the bag!'),
(2, 'Animals', 'When pigs fly', 'Something that will never happen', 'He will clean his room when pigs fly.'),
(3, 'Animals', 'The elephant in the room', 'An obvious problem nobody talks about', ''),
(4, 'Food', 'A piece of cake', 'Something very easy', 'The test was a piece of cake.^^^Fixing it is a piece of cake.'),
(5, 'Food', 'Spill the beans', 'To tell people a secret', ''),
(6, 'Food', 'Bring home the bacon', 'To earn money for the family', 'She works hard to bring home the bacon.');
