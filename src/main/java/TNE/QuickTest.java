/*
 * Entry point whose only action is constructing one TNE_Calcs instance.
 */
package TNE;

public class QuickTest
{
    public static void main(String[] args)
    {
        
        // The new object is never stored, so any effect comes from its constructor.
        new TNE_Calcs();
        
    }
}
