package im.common.jobs;

/** Tells whether a new job may run while another is running. */
public interface JobCompatibility<T>
{
	boolean isCompatible(T jobNew, T jobRunning);
}
