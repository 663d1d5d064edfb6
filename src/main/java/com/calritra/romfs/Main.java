/*
 * Hands the command-line arguments unchanged to Mkfs.main.
 */
package com.calritra.romfs;

import java.io.IOException;

public class Main {
    public static void main(String[] args) throws IOException {
        Mkfs.main(args);
    }
}
