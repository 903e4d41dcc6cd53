package com.fenlerel.msdict.ocr;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class TextDetectorTest {

    @Test
    public void keepsWordsOfTwoLettersOrMoreWithoutDigits() {
        // splitWords is called here without a camera source or any other collaborators.
        TextDetector detector = new TextBlockDetector(null, null);
        // "x" is too short, while "x_2b" and "1984" hold digits. Punctuation and line breaks only
        // separate words.
        assertEquals(Arrays.asList("Hello", "world", "ab"), detector.splitWords("Hello, x_2b world!\n1984 ab"));
    }
}
