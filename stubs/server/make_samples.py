#!/usr/bin/env python3
"""Writes the stand-in server's sample files (files/sample1.mp3 ...): MPEG-1 Layer III, 64 kbit/s,
44.1 kHz mono, a few seconds of silence (frames with empty side info), after an ID3v2.3 tag with
title, artist, album and year. Run from this folder: python3 make_samples.py"""
import os
import struct

SAMPLES = [
    ("sample1.mp3", "Sample One", "Stub Artist", "Stub Album", "2021", 3),
    ("sample2.mp3", "Sample Two", "Stub Artist", "Stub Album", "2022", 2),
]
HEADER = bytes([0xFF, 0xFB, 0x50, 0xC4])  # MPEG-1 L3, no CRC, 64 kbit/s, 44100 Hz, mono
FRAME_LEN = 144 * 64000 // 44100           # 208 bytes without padding
FRAMES_PER_SECOND = 44100 / 1152


def id3_frame(frame_id, text):
    data = b"\x00" + text.encode("latin-1")
    return frame_id.encode() + struct.pack(">I", len(data)) + b"\x00\x00" + data


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def main():
    os.makedirs("files", exist_ok=True)
    for name, title, artist, album, year, seconds in SAMPLES:
        frames = id3_frame("TIT2", title) + id3_frame("TPE1", artist) \
            + id3_frame("TALB", album) + id3_frame("TYER", year)
        tag = b"ID3\x03\x00\x00" + syncsafe(len(frames)) + frames
        frame = HEADER + bytes(FRAME_LEN - len(HEADER))
        with open(os.path.join("files", name), "wb") as f:
            f.write(tag + frame * int(seconds * FRAMES_PER_SECOND))


if __name__ == "__main__":
    main()
