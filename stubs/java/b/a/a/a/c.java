// Stand-in for the crash reporting kit's starter (not served), under the name the code uses:
// c.a(context, kits...) starts nothing and reports nothing.
package b.a.a.a;

import android.content.Context;

public class c {

    private c() {
    }

    public static void a(Context context, com.a.a.a_2... kits) {
    }
}
