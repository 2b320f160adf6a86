-- Talk database. words: one "word|type|meaning" line per word. The audio is <talkid>n.mp3.
CREATE TABLE talks (talkid INTEGER PRIMARY KEY, title TEXT NOT NULL, shortdesc TEXT NOT NULL, topic1 TEXT NOT NULL, topic2 TEXT NOT NULL, content TEXT NOT NULL, words TEXT NOT NULL);

INSERT INTO talks VALUES
(1, 'Movie Night', 'Choosing a film to watch.', 'ent', '', '<h3>Movie Night</h3>Voice 1: What shall we watch tonight?
Voice 2: How about a comedy?
Voice 1: Great, I need a laugh.', 'comedy|noun|a funny film or play
laugh|noun|the sound you make when something is funny'),
(2, 'Music Festivals', 'Why people love summer festivals.', 'ent', 'soc', 'Voice 1: Have you been to a festival?
Voice 2: Yes, last summer. The crowd was huge.', 'crowd|noun|a large group of people
huge|adjective|very big'),
(3, 'Space Travel', 'Could we live on Mars?', 'sci', '', 'Voice 1: Scientists want to send people to Mars.
Voice 2: The trip takes months.', 'scientist|noun|a person who studies science
trip|noun|a journey'),
(4, 'Robots at Work', 'Machines that help people.', 'sci', '', 'Voice 1: Robots build cars now.
Voice 2: Will they take our jobs?', 'robot|noun|a machine that works by itself
build|verb|to make something by putting parts together'),
(5, 'Helping Neighbours', 'Small acts of kindness.', 'soc', '', 'Voice 1: My neighbour carries my shopping.
Voice 2: That is very kind.', 'neighbour|noun|a person who lives near you
kind|adjective|caring about others'),
(6, 'City Life', 'Living in a busy city.', 'soc', '', 'Voice 1: The city never sleeps.
Voice 2: I like the quiet countryside.', 'busy|adjective|full of activity
countryside|noun|land outside towns'),
(7, 'Good Sleep', 'Why sleep matters.', 'hea', '', 'Voice 1: How many hours do you sleep?
Voice 2: About seven hours.', 'sleep|verb|to rest with your eyes closed
hour|noun|sixty minutes'),
(8, 'Eating Well', 'Simple tips for a healthy diet.', 'hea', '', 'Voice 1: Eat more vegetables.
Voice 2: And drink water.', 'vegetable|noun|a plant eaten as food
diet|noun|the food you usually eat'),
(9, 'Old Friends', 'Keeping in touch.', 'rel', '', 'Voice 1: I met my school friend yesterday.
Voice 2: How nice! Keep in touch.', 'friend|noun|a person you like and know well
keep in touch|phrase|to keep talking to someone'),
(10, 'First Date', 'Nervous before a date.', 'rel', 'ent', 'Voice 1: I am so nervous.
Voice 2: Just be yourself.', 'nervous|adjective|worried and a little afraid
date|noun|a planned meeting with someone you like'),
(11, 'A Great Scientist', 'The life of a famous scientist.', 'bio', 'sci', 'Voice 1: She won two big prizes.
Voice 2: She worked very hard all her life.', 'prize|noun|something you win
famous|adjective|known by many people'),
(12, 'A Painter', 'An artist who painted the sea.', 'bio', '', 'Voice 1: He painted the sea every day.
Voice 2: His pictures are in many museums.', 'painter|noun|a person who paints pictures
museum|noun|a building where art is shown');
