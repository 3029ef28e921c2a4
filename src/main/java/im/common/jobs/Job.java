package im.common.jobs;

/** A piece of work that the JobManager runs, highest priority first. */
public interface Job
{
	String id();

	int priority();

	void run();
}
