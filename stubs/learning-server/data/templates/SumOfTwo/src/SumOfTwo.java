import java.util.Scanner;

public class SumOfTwo {

    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        int a = in.nextInt();
        int b = in.nextInt();
        // TODO print the sum of a and b
    }
}
