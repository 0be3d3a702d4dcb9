package edu.mit.media.ie.shair.middleware.sharing;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;

import java.util.HashSet;

/**
 * The chunks missing from local content being transferred. Users synchronize on the instance.
 */
@Singleton
public class ChunkRequests extends HashSet<ChunkRequest> {

	private static final long serialVersionUID = 2231954740157304212L;

	@Inject
	public ChunkRequests() {
		super();
	}
}
