package com.pelvera;

/**
 * How an auto tip is shown: at the top or (by default) at the bottom of the activity, sliding in
 * from that edge.
 */
public class XoneTipStyle {

	private final boolean mTop;

	private XoneTipStyle(Builder builder) {
		mTop = builder.mTop;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public boolean isTop() {
		return mTop;
	}

	public static class Builder {

		private boolean mTop;

		public Builder setTop(boolean top) {
			mTop = top;
			return this;
		}

		public XoneTipStyle build() {
			return new XoneTipStyle(this);
		}

	}

}
