-- Main database: lessons per category, bookmarks, last visits and the dictionary.
CREATE TABLE lessons (id INTEGER PRIMARY KEY, category TEXT NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, content TEXT NOT NULL, audioUrl TEXT NOT NULL);
-- type 0: lesson, 1: talk; id is the lesson's or talk's id.
CREATE TABLE favorites (id INTEGER NOT NULL, type INTEGER NOT NULL, title TEXT, description TEXT, PRIMARY KEY (id, type));
-- key: "LESSON_<category>" or "SPOTLIGHT_<talk category>".
CREATE TABLE lastvisit (key TEXT PRIMARY KEY, lessonid INTEGER NOT NULL);
CREATE TABLE dictionary (word TEXT PRIMARY KEY COLLATE NOCASE, type TEXT NOT NULL, meaning TEXT NOT NULL);

INSERT INTO lessons VALUES
(1, 'Listening1', 'My Family', 'A boy talks about his family.', '<p>I have a small family. My mother is a nurse and my father is a teacher.</p>', 'https://audio.example/lessons/1.mp3'),
(2, 'Listening1', 'At the Park', 'A sunny day at the park.', '<p>We go to the park on Sunday. We play ball and eat lunch.</p>', 'https://audio.example/lessons/2.mp3'),
(3, 'Listening1', 'My Cat', 'Meet Tom, a lazy cat.', '<p>My cat is Tom. He sleeps all day.</p>', 'https://audio.example/lessons/3.mp3'),
(4, 'Listening2', 'The Lost Key', 'Anna cannot find her key.', '<p>Anna looks in her bag, in her coat and under the bed. The key is in the door.</p>', 'https://audio.example/lessons/4.mp3'),
(5, 'Listening2', 'A Rainy Trip', 'A trip that did not go as planned.', '<p>It rained all week, so we visited museums instead of the beach.</p>', 'https://audio.example/lessons/5.mp3'),
(6, 'Listening2', 'New Job', 'Mark starts a new job.', '<p>On his first day Mark met his team and learned the rules.</p>', 'https://audio.example/lessons/6.mp3'),
(7, 'Listening5', 'The Old Lighthouse', 'A keeper remembers his years by the sea.', '<p>For thirty years he climbed the stairs every night to light the lamp.</p>', 'https://audio.example/lessons/7.mp3'),
(8, 'Listening5', 'City of Bridges', 'How a river city grew.', '<p>The city grew around its bridges, and each bridge has a story.</p>', 'https://audio.example/lessons/8.mp3'),
(9, 'Listening5', 'The Inventor', 'A woman who never gave up.', '<p>Her first hundred machines failed. The next one changed her town.</p>', 'https://audio.example/lessons/9.mp3'),
(10, 'Listening6', 'At the Restaurant', 'Ordering a meal.', '<p><b>Waiter:</b> Are you ready to order?<br><b>Guest:</b> Yes, the soup, please.</p>', 'https://audio.example/lessons/10.mp3'),
(11, 'Listening6', 'Asking the Way', 'Finding the station.', '<p><b>Lisa:</b> Excuse me, where is the station?<br><b>Man:</b> Go straight and turn left.</p>', 'https://audio.example/lessons/11.mp3'),
(12, 'Listening6', 'At the Doctor', 'Talking about a cold.', '<p><b>Doctor:</b> How do you feel?<br><b>Ben:</b> I have a sore throat.</p>', 'https://audio.example/lessons/12.mp3'),
(13, '100 Common Sentences', 'Greetings', 'Saying hello and goodbye.', 'Hello, how are you?
I am fine, thank you.
See you later.', 'https://audio.example/lessons/13.mp3'),
(14, '100 Common Sentences', 'Thanks', 'Saying thank you.', 'Thank you very much.
You are welcome.
No problem.', 'https://audio.example/lessons/14.mp3'),
(15, '100 Common Sentences', 'Asking for Help', 'Polite requests.', 'Can you help me?
Could you say that again?
What does this mean?', 'https://audio.example/lessons/15.mp3'),
(16, '400 Sentences', 'Shopping', 'Sentences for the shop.', '<p>How much is this?<br>Do you have a smaller size?<br>I will take it.</p>', 'https://audio.example/lessons/16.mp3'),
(17, '400 Sentences', 'Travel', 'Sentences for a trip.', '<p>Where is my gate?<br>Is breakfast included?<br>I need a taxi.</p>', 'https://audio.example/lessons/17.mp3'),
(18, '400 Sentences', 'Weather', 'Talking about the weather.', '<p>It is very hot today.<br>Will it rain tomorrow?</p>', 'https://audio.example/lessons/18.mp3'),
(19, '900 Basic Sentences', 'Saying @x@Sorry@x@', 'Ways to say <i>@x@sorry@x@</i>.', '<p>@x@I am sorry I am late,@x@ she said.<br>Sorry, my mistake.</p>', 'https://audio.example/lessons/19.mp3'),
(20, '900 Basic Sentences', 'Time', 'Asking the time.', '<p>What time is it?<br>It is half past six.</p>', 'https://audio.example/lessons/20.mp3'),
(21, '900 Basic Sentences', 'The @x@Big@x@ Day', 'Plans for a wedding.', '<p>The wedding is on Saturday.<br>@x@Are you ready?@x@ he asked.</p>', 'https://audio.example/lessons/21.mp3');

INSERT INTO dictionary VALUES
('apple', 'noun', 'a round fruit with red or green skin'),
('book', 'noun', 'a set of printed pages bound together'),
('city', 'noun', 'a large town'),
('eat', 'verb', 'to put food in your mouth and swallow it'),
('go', 'verb', 'to move from one place to another'),
('good', 'adjective', 'of high quality; pleasant'),
('happy', 'adjective', 'feeling pleased'),
('house', 'noun', 'a building where people live'),
('quickly', 'adverb', 'at a fast speed'),
('read', 'verb', 'to look at words and understand them'),
('speak', 'verb', 'to say words'),
('water', 'noun', 'the clear liquid that falls as rain');
