/*
 * A test on one value, as used to pick the finished build in TestRemote.waitForBuild.
 */
package im.common;

public interface Predicate<T>
{
	boolean apply(T input);
}
