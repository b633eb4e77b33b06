#include <stdio.h>

int main(void) {
    int a, b;
    if (scanf("%d %d", &a, &b) != 2) return 1;
    /* TODO print the sum of a and b */
    return 0;
}
