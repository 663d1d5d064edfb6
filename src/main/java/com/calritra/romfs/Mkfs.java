/*
 * Reads command-line flags into a root directory, a byte order, an output stream and an output
 * format. It then reads the directory into a Tree, builds an Image from it in that byte order, and
 * writes the image either as raw bytes or as a C array. Flags are scanned left to right. If a flag
 * is repeated, the last one given is used. An unknown flag, or a missing -B or -l, ends the
 * process through usage.
 */
package com.calritra.romfs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Main class for file system image generation. */
public class Mkfs {
    public static void main(String[] args) throws IOException {
        String rootDir = ".";
        OutputStream os = System.out;
        // 3 is neither byte order, so the check below makes -B or -l mandatory. The last of these
        // flags wins.
        int byteOrder = 3;
        String prefix = "";
        // 0 selects raw binary output through writeB and 1 selects the C array through writeC.
        int outputFormat = 0;
        
        for (int i=0; i < args.length; i++) {
            if (args[i].equals("-B")) {
                byteOrder = Image.BIG_ENDIAN;
            }
            else if (args[i].equals("-l")) {
                byteOrder = Image.LITTLE_ENDIAN;
            }
            else if (args[i].equals("-c")) {
                outputFormat = 1;
                // -c takes the next argument as the array prefix, and the loop skips past it.
                i++;
                prefix = args[i];
            }
            else if (args[i].equals("-o")) {
                // The pre-increment takes the next argument as the file name, so the loop also
                // skips past it.
                os = new FileOutputStream(args[++i]);
            }
            else if (args[i].equals("-d")) {
                i++;
                rootDir = args[i];
            }
            else {
                // Any unlisted argument lands here, including -h, so the help text goes out this
                // way.
                usage();
            }
        }
        if (byteOrder == Image.BIG_ENDIAN || byteOrder == Image.LITTLE_ENDIAN)
        {
        	// Valid value 
        }
        else
        {
        	usage();
        }
        
        
        // Tree reads the whole directory recursively up front, and Image lays out the full byte
        // array in its constructor.
        Image image = new Image(new Tree(rootDir), byteOrder);
        
        if (outputFormat == 1) {
            image.writeC(prefix, os);
        }
        else {
            image.writeB(os);
        }        
    }
    
    private static void usage() {
        String s = "Description:\n" +
                "  Create a File System Image from the contents of a local\n" +
                "  directory tree\n" +
                        "\n" +
                        "Synopsis:\n" +
                        "\n" +
                        "  mkfs -(B|l) [-c prefix] [-o filename] [-d directory]\n" +
                        "\n" +
                        "Options:\n" +
                        "  -B            - Generate output in BIG ENDIAN byte order.\n" +
                        "  -l            - Generate output in little endian byte order.\n" +
                        "  -c prefix     - Write output as a compilable C array.\n" +
                        "                  <prefix> is everything preceding the array data.\n" +
                        "  -o filename   - Output file name (default is to use standard\n" +
                        "                  output).\n" +
                        "  -d directory  - Name of the input directory to read. Default is\n" +
                        "                  to use the current working directory.\n" +
                        "  -h            - Print this help message.\n" +
                        "\n";
        System.err.println(s);
        // Exits with status 1 on every path, including an explicit help request.
        System.exit(1);
    }    
}
