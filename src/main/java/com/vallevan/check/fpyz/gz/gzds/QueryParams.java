/*
 * Holds five string query values, each set on its own; there are no getters or checks here, and
 * fields that are never set stay null.
 */
package com.vallevan.check.fpyz.gz.gzds;

/**
 * 贵州地税查验参数，以 JSON 提交
 */
public class QueryParams {
	private String fp_dm;
	private String fphm;
	private String kprq;
	private String je;
	private String rand;

	public void setFp_dm(String fp_dm) {
		this.fp_dm = fp_dm;
	}

	public void setFphm(String fphm) {
		this.fphm = fphm;
	}

	public void setKprq(String kprq) {
		this.kprq = kprq;
	}

	public void setJe(String je) {
		this.je = je;
	}

	public void setRand(String rand) {
		this.rand = rand;
	}
}
