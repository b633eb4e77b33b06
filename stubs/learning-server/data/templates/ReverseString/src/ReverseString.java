/*
 * Reads one line, or empty text when there is none, and prints nothing.
 */
import java.util.Scanner;

public class ReverseString {

    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        String line = in.hasNextLine() ? in.nextLine() : "";
        // TODO print line reversed
    }
}
