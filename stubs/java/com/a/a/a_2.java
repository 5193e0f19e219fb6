// Stand-in for the crash reporting kit (not served), under the name the code uses: a kit that
// collects nothing.
package com.a.a;

public class a_2 {
}
