/*
 * Builds three-stage pipelines of QueueProcessor subclasses, each reading the out queue of the one
 * before it. Elements must reach the end in index order even though a two-thread stage finishes
 * them out of order. A failing element must cancel every processor and report its cause to the
 * cancel observers. A stage that hands elements on from another thread after process() returns
 * must still get them all through. Latches counted down by the finished observers let the test
 * thread wait for the workers.
 */
package org.op.tools.threading.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.op.tools.observers.Delegs;
import org.op.tools.observers.ObserverEventWithParams;
import org.op.tools.threading.ThreadTools;

public class PipelineProcessorTest {

	static class Element implements QueueElement {
		final int index;

		Element(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public Object getElement() {
			return this;
		}
	}

	/** Source of count elements (endless with count < 0), until its out-queue refuses. */
	static class Source extends QueueProcessor {
		final int count;

		Source(int count) {
			// A null in-queue makes this processor the head of the pipeline, and process fills the
			// out queue by itself.
			super(null);
			this.count = count;
		}

		@Override
		protected Throwable process(QueueElement element) {
			// With count -1 the bound i != count does not end the loop within int's positive
			// range, so only a refused addToOutQueue stops it.
			for (int i = 0; i != count && addToOutQueue(new Element(i)); i++) {
			}
			return null;
		}

		@Override
		protected int getNrOfThreads() {
			return 1;
		}

		@Override
		protected String getThreadPoolName() {
			return "source";
		}

		@Override
		protected void finishProcessing() {
		}
	}

	/** Two workers, each element delayed by a varying time so they finish out of order; fails at failAt. */
	static class Stage extends QueueProcessor {
		final int failAt;
		final Exception failure = new Exception("faulty element");

		Stage(OrderedQueue in, int failAt) {
			super(in);
			this.failAt = failAt;
		}

		@Override
		protected Throwable process(QueueElement element) {
			if (element.getIndex() == failAt) {
				return failure;
			}
			// Multiples of 3 wait 8 ms and the others 1 ms. With two workers, element 3 is still
			// sleeping when element 4 is done, so the out queue receives them out of order.
			ThreadTools.sleep(element.getIndex() % 3 == 0 ? 8 : 1);
			addToOutQueue(element);
			return null;
		}

		@Override
		protected int getNrOfThreads() {
			return 2;
		}

		@Override
		protected String getThreadPoolName() {
			return "stage";
		}

		@Override
		protected void finishProcessing() {
		}
	}

	/** Hands each element on from another thread after process() returned, like the async denoisers. */
	static class AsyncStage extends Stage {
		AsyncStage(OrderedQueue in) {
			super(in, -1);
		}

		@Override
		protected Throwable process(final QueueElement element) {
			// process returns at once. Element 0 goes out immediately and the others 300 ms later,
			// when this processor's input may already be used up.
			ThreadTools.runInThread(() -> {
				ThreadTools.sleep(element.getIndex() == 0 ? 0 : 300);
				addToOutQueue(element);
			});
			return null;
		}
	}

	static class Sink extends Stage {
		/**
		 * The list is written by the sink's worker thread and read by the test thread, hence a
		 * concurrent list.
		 */
		final List<Integer> received = new CopyOnWriteArrayList<>();

		Sink(OrderedQueue in) {
			super(in, -1);
		}

		@Override
		protected Throwable process(QueueElement element) {
			received.add(element.getIndex());
			return null;
		}

		@Override
		protected int getNrOfThreads() {
			return 1;
		}
	}

	private static List<Integer> range(int n) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			result.add(i);
		}
		return result;
	}

	@Test
	public void elementsPassInIndexOrderAndPipelineFinishes() throws Exception {
		Source source = new Source(60);
		Stage stage = new Stage(source.getOutQueue(), -1);
		Sink sink = new Sink(stage.getOutQueue());
		CountDownLatch finished = new CountDownLatch(3);
		for (QueueProcessor p : Arrays.asList(source, stage, sink)) {
			p.observersFinished.add(() -> finished.countDown());
		}
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.setProcessors(Arrays.asList(source, stage, sink));
		pipeline.begin();

		assertTrue(finished.await(20, TimeUnit.SECONDS));
		// The exact list 0 to 59 proves both that nothing was lost and that the order was restored
		// after the stage.
		assertEquals(range(60), sink.received);
		assertTrue(stage.getOutQueue().isFinished());
		assertTrue(sink.getOutQueue().isFinished());
		assertTrue(!sink.isCancelled());
	}

	@Test
	public void faultyElementCancelsPipelineWithCause() throws Exception {
		Source source = new Source(-1);
		Stage stage = new Stage(source.getOutQueue(), 25);
		Sink sink = new Sink(stage.getOutQueue());
		CountDownLatch finished = new CountDownLatch(2);
		// observersFinished takes both an anonymous ObserverEventWithParams and a lambda; the
		// source uses the lambda form below.
		sink.observersFinished.add(new ObserverEventWithParams() {
			@Override
			public void event(Object params) {
				finished.countDown();
			}
		});
		source.observersFinished.add(() -> finished.countDown());
		List<Object> causes = new CopyOnWriteArrayList<>();
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.observersCancelCause.add(new ObserverEventWithParams() {
			@Override
			public void event(Object params) {
				causes.add(params);
			}
		});
		// Two observer types are registered on the same event, and both must get the same failure
		// object, so causes ends with exactly two entries.
		pipeline.observersCancelCause.add(new Delegs.ExceptionObserver() {
			@Override
			public void invoke(Exception e) {
				causes.add(e);
			}
		});
		pipeline.setProcessors(Arrays.asList(source, stage, sink));
		pipeline.begin();

		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertEquals(2, causes.size());
		assertSame(stage.failure, causes.get(0));
		assertSame(stage.failure, causes.get(1));
		assertTrue(source.isCancelled() && stage.isCancelled() && sink.isCancelled());
		// The sink received only a gapless prefix 0..n-1, and n stays below the failing index 25.
		assertEquals(range(sink.received.size()), sink.received);
		assertTrue(sink.received.size() < 25);
	}

	@Test
	public void asyncStageKeepsOutQueueOpenUntilItsElementsAreOut() throws Exception {
		Source source = new Source(5);
		AsyncStage stage = new AsyncStage(source.getOutQueue());
		Sink sink = new Sink(stage.getOutQueue());
		CountDownLatch finished = new CountDownLatch(1);
		sink.observersFinished.add(() -> finished.countDown());
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.setProcessors(Arrays.asList(source, stage, sink));
		pipeline.begin();

		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertEquals(range(5), sink.received);
	}
}
