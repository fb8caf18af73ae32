/*
 * Hands out one SingletonAppContext, created when the class loads and not yet attached to any
 * context.
 */
package cn.wap3.base;

public class SingletonAppContextBuilder
{
    private static SingletonAppContext instance = new SingletonAppContext();

    public static AppContext getInstance()
    {
        return instance;
    }
}
