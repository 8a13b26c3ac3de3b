#!/usr/bin/env python3
"""Writes the two sample dictionaries (English -> Spanish, id "english"; Spanish -> English,
id "spanish") and their sounds.

- src/main/assets/dictionaries/<id>/HEADER, REC_0, REC_1: shipped with the app.
- stubs/content/<id>/HEADER, REC_0, REC_1, REC_2 and the .wav sounds: served by the content
  server stand-in (stubs/com/fenlerel/stubs/ContentServer.java); REC_2 and the sounds are not
  shipped.

Format: HEADER key=value lines; REC_0 one headword a line, sorted case-insensitively (the line
number is the entry index); REC_n the articles, one XML fragment a line, entry i on line
i % record_size of REC_(1 + i // record_size). Run from the project folder:
    python3 scripts/make_sample_dictionaries.py
"""
import math
import os
import struct
import wave
from xml.sax.saxutils import escape, quoteattr

RECORD_SIZE = 20

# english word, spanish word, english part of speech, spanish grammar, example (en), example (es)
WORDS = [
    ("apple", "manzana", "noun", "f", "I eat an apple.", "Como una manzana."),
    ("bird", "pájaro", "noun", "m", "The bird sings.", "El pájaro canta."),
    ("book", "libro", "noun", "m", "I read a book.", "Leo un libro."),
    ("bread", "pan", "noun", "m", "The bread is fresh.", "El pan está fresco."),
    ("car", "coche", "noun", "m", "The car is red.", "El coche es rojo."),
    ("cat", "gato", "noun", "m", "The cat sleeps on the chair.", "El gato duerme en la silla."),
    ("chair", "silla", "noun", "f", "Sit on the chair.", "Siéntate en la silla."),
    ("city", "ciudad", "noun", "f", "The city is big.", "La ciudad es grande."),
    ("cold", "frío", "adjective", "adj", "The water is cold.", "El agua está fría."),
    ("day", "día", "noun", "m", "It is a sunny day.", "Es un día de sol."),
    ("dog", "perro", "noun", "m", "The dog runs in the park.", "El perro corre en el parque."),
    ("door", "puerta", "noun", "f", "Close the door.", "Cierra la puerta."),
    ("fish", "pescado", "noun", "m", "We eat fish on Friday.", "Comemos pescado el viernes."),
    ("friend", "amigo", "noun", "m", "He is my friend.", "Es mi amigo."),
    ("green", "verde", "adjective", "adj", "The tree is green.", "El árbol es verde."),
    ("hand", "mano", "noun", "f", "Give me your hand.", "Dame la mano."),
    ("hot", "caliente", "adjective", "adj", "The soup is hot.", "La sopa está caliente."),
    ("house", "casa", "noun", "f", "My house is small.", "Mi casa es pequeña."),
    ("milk", "leche", "noun", "f", "The cat drinks milk.", "El gato bebe leche."),
    ("moon", "luna", "noun", "f", "The moon is full.", "La luna está llena."),
    ("night", "noche", "noun", "f", "Good night.", "Buenas noches."),
    ("red", "rojo", "adjective", "adj", "A red apple.", "Una manzana roja."),
    ("river", "río", "noun", "m", "The river is long.", "El río es largo."),
    ("school", "escuela", "noun", "f", "The children go to school.", "Los niños van a la escuela."),
    ("sea", "mar", "noun", "m", "The sea is blue.", "El mar es azul."),
    ("sky", "cielo", "noun", "m", "The sky is clear.", "El cielo está despejado."),
    ("sun", "sol", "noun", "m", "The sun is hot.", "El sol está caliente."),
    ("table", "mesa", "noun", "f", "The book is on the table.", "El libro está en la mesa."),
    ("tree", "árbol", "noun", "m", "The bird is in the tree.", "El pájaro está en el árbol."),
    ("water", "agua", "noun", "f", "A glass of water.", "Un vaso de agua."),
    ("white", "blanco", "adjective", "adj", "The milk is white.", "La leche es blanca."),
    ("window", "ventana", "noun", "f", "Open the window.", "Abre la ventana."),
]

# Related words, linked from the articles of both directions (english side).
RELATED = {
    "cat": ["dog", "milk"], "dog": ["cat"], "apple": ["red", "bread"], "sun": ["moon", "sky", "day"],
    "moon": ["sun", "night"], "day": ["night"], "night": ["day", "moon"], "hot": ["cold"],
    "cold": ["hot"], "sea": ["river", "water"], "river": ["sea", "water"], "water": ["sea", "milk"],
    "house": ["door", "window"], "door": ["window", "house"], "window": ["door"], "table": ["chair"],
    "chair": ["table"], "tree": ["green", "bird"], "bird": ["tree", "sky"], "sky": ["sun", "bird"],
    "book": ["school"], "school": ["book", "friend"], "friend": ["school"], "red": ["green", "white"],
    "green": ["tree", "red"], "white": ["milk"], "milk": ["white"], "bread": ["milk"],
    "fish": ["sea"], "car": ["city"], "city": ["car", "house"], "hand": ["friend"],
}

SOUNDS = {"english": {"cat": ("cat.wav", 440.0), "dog": ("dog.wav", 330.0)},
          "spanish": {"gato": ("gato.wav", 523.25)}}

GENDER = {"m": "nm", "f": "nf", "adj": "adj"}

DICTS = {
    "english": dict(name="English", title="English → Spanish", language="en", target="es",
                    locale="en-US", embeddedId="ENES", fallback="spanish", alternate1="es",
                    description="A small English to Spanish sample dictionary: everyday words "
                                "with translations, examples and a few sounds.",
                    ad_unit="home-card-english"),
    "spanish": dict(name="Spanish", title="Spanish → English", language="es", target="en",
                    locale="es-ES", embeddedId="ESEN", fallback="english", alternate1="en",
                    description="A small Spanish to English sample dictionary: everyday words "
                                "with translations, examples and a sound.",
                    ad_unit="home-card-spanish"),
}


def link(dict_id, word):
    return '<a href=%s>%s</a>' % (quoteattr("%s?typ=2&txt=%s" % (dict_id, word)), escape(word))


def articles():
    en_to_es = {w[0]: w for w in WORDS}
    es_to_en = {w[1]: w for w in WORDS}
    result = {}
    # English -> Spanish
    entries = []
    for hw in sorted(en_to_es, key=str.lower):
        en, es, pos, gr, ex_en, ex_es = en_to_es[hw]
        parts = ["<hw>%s</hw>" % escape(en)]
        if en in SOUNDS["english"]:
            parts.append('<snd href="%s?data" dict="ENES"/>' % SOUNDS["english"][en][0])
        body = "<tr>%s</tr><gr>%s</gr> %s<ex>%s — %s</ex>" % (
            escape(es), pos, "(" + link("spanish", es) + ")", escape(ex_en), escape(ex_es))
        rel = RELATED.get(en, [])
        if rel:
            body += "<xr>See also: %s</xr>" % ", ".join(link("english", r) for r in rel)
        parts.append("<def>%s</def>" % body)
        entries.append((hw, "".join(parts)))
    result["english"] = entries
    # Spanish -> English
    entries = []
    for hw in sorted(es_to_en, key=str.lower):
        en, es, pos, gr, ex_en, ex_es = es_to_en[hw]
        parts = ["<hw>%s</hw>" % escape(es)]
        if es in SOUNDS["spanish"]:
            parts.append('<snd href="%s?data" dict="ESEN"/>' % SOUNDS["spanish"][es][0])
        body = "<tr>%s</tr><gr>%s</gr> %s<ex>%s — %s</ex>" % (
            escape(en), GENDER[gr], "(" + link("english", en) + ")", escape(ex_es), escape(ex_en))
        rel = [en_to_es[r][1] for r in RELATED.get(en, [])]
        if rel:
            body += "<xr>Véase también: %s</xr>" % ", ".join(link("spanish", r) for r in rel)
        parts.append("<def>%s</def>" % body)
        entries.append((hw, "".join(parts)))
    result["spanish"] = entries
    return result


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8", newline="\n") as f:
        f.write(text)


def tone(path, freq, seconds=0.4, rate=8000):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        n = int(seconds * rate)
        frames = b"".join(
            struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)
                                  * min(1.0, (n - i) / 400.0)))
            for i in range(n))
        w.writeframes(frames)


def main():
    all_articles = articles()
    for dict_id, entries in all_articles.items():
        meta = DICTS[dict_id]
        sounds = sorted(s[0] for s in SOUNDS[dict_id].values())
        header = ["id=" + dict_id] + ["%s=%s" % (k, meta[k]) for k in (
            "name", "title", "language", "target", "locale")] + [
            "version=1", "revision=0", "paid=false", "edition=full",
            "embeddedId=" + meta["embeddedId"], "record_size=%d" % RECORD_SIZE,
            "fallback=" + meta["fallback"], "alternate1=" + meta["alternate1"],
            "ad_unit=" + meta["ad_unit"], "sounds=" + ",".join(sounds),
            "description=" + meta["description"]]
        files = {"HEADER": "\n".join(header) + "\n",
                 "REC_0": "".join(hw + "\n" for hw, _ in entries)}
        for r in range(math.ceil(len(entries) / RECORD_SIZE)):
            chunk = entries[r * RECORD_SIZE:(r + 1) * RECORD_SIZE]
            files["REC_%d" % (r + 1)] = "".join(a + "\n" for _, a in chunk)
        for name, text in files.items():
            write(os.path.join("stubs/content", dict_id, name), text)
            if name in ("HEADER", "REC_0", "REC_1"):
                write(os.path.join("src/main/assets/dictionaries", dict_id, name), text)
        for word, (fname, freq) in SOUNDS[dict_id].items():
            tone(os.path.join("stubs/content", dict_id, fname), freq)


if __name__ == "__main__":
    main()
