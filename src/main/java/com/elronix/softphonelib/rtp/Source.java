package com.elronix.softphonelib.rtp;

/**
 * Everything we ever wanted to know about a <strong>source</strong>:
 * the per-sender reception state and statistics within a session.
 */
public class Source
{

  public long SSRC;
  public double fraction;
  public long lost;
  public long last_seq;
  public long jitter;
  public long lst;
  public double dlsr;
  // Miscellaneous housekeeping
  public boolean ActiveSender;
  public double TimeOfLastRTCPArrival;
  public double TimeOfLastRTPArrival;
  public double TimeofLastSRRcvd;
  public int NoOfRTPPacketsRcvd;
  
  Source(long id)
  {
    long currTimeMillis = Session.CurrentTime();
    SSRC = id;
    fraction = 0;
    lost = 0;
    last_seq = 0;
    jitter = 0;
    lst = 0;
    dlsr = 0;
    ActiveSender = false;
    TimeOfLastRTCPArrival = currTimeMillis;
    TimeOfLastRTPArrival = currTimeMillis;
    TimeofLastSRRcvd = currTimeMillis;
    NoOfRTPPacketsRcvd = 0;
    base_seq = 0;
    // -1 is outside 0..65535, so no packet matches it until a large jump sets it.
    bad_seq = -1;
    max_seq = -1;	// no packet seen yet
    expected_prior = 0;
    received_prior = 0;
  }

  public long getExtendedMax()
  {
    // cycles holds whole multiples of 65536, so one wrap plus max_seq 10 gives 65546.
    return ((max_seq == -1) ? 0 : (cycles + max_seq));
  }

  public int UpdateStatistics()
  {
	  last_seq = getExtendedMax();
	  // A base of 100 and an extended max of 199 give 100 expected. Before any packet both are 0,
	  // so expected is 1.
	  expected = getExtendedMax() - base_seq + 1;
	  lost = expected - NoOfRTPPacketsRcvd;
	  // Duplicates can push received above expected, so lost is floored at 0.
	  if(lost < 0)
		  lost = 0;
	  // Capped at 0xffffff, the largest 24-bit value.
	  if (lost > 0xffffff)
		  	lost = 0xffffff;
	  long expected_interval = expected - expected_prior;
	    expected_prior = expected;
	    long received_interval = NoOfRTPPacketsRcvd - received_prior;
	    received_prior = NoOfRTPPacketsRcvd;
	    long lost_interval = expected_interval - received_interval;
	    // Fraction lost is in units of 1/256: 5 lost of 100 expected gives (5 << 8) / 100 = 12.
	    if(expected_interval != 0L && lost_interval > 0)
	    	fraction = (lost_interval<<8)/expected_interval;
	    else
	    	fraction = 0;
	    
	  // Milliseconds since the last sender report, in units of 1/65536 s.
	  dlsr = (Session.CurrentTime() - TimeofLastSRRcvd);
	  dlsr *= 65536.0 / 1000;
    return(0);
  }

  public void updateSeq(long seq)
  {
    long udelta;

    if (max_seq >= 0) {
    	if (seq == bad_seq) {
    		/*
    		 * Two sequential packets -- assume that the other side
    		 * restarted without telling us so just re-sync
    		 * (i.e., pretend this was the first packet).
    		 */
    		initSeq(seq);
    	}
    	else {
    		/* New max_seq? */
    		if (seq > max_seq) {
    			udelta = seq - max_seq;
    		} else {
    			// Modular forward distance across the 16-bit wrap: max_seq 65530 then seq 5 gives
    			// 65536 - 65530 + 5 = 11, so it counts as in order. seq equal to max_seq gives
    			// 65536 and lands in the duplicate branch.
    			udelta = RTP_SEQ_MOD - max_seq + seq;
    		}
    		if (udelta < MAX_DROPOUT) {
    			/* in order, with permissible gap */
    			if (seq < max_seq) {
    				/*
    				 * Sequence number wrapped - count another 64K cycle.
    				 */
    				cycles += RTP_SEQ_MOD;
    			}
    		} else {
    			// A jump past MAX_DROPOUT is accepted only if the next packet is seq + 1. That
    			// packet matches bad_seq and triggers initSeq. Until then max_seq stays.
    			if (udelta <= RTP_SEQ_MOD - MAX_MISORDER) {
    				/* the sequence number made a very large jump */
    				bad_seq = (seq + 1) % RTP_SEQ_MOD;
    				return;
    			} else {
    				/* duplicate or reordered packet */
    				return;
    			}
    		}
    	}
    } else {
    	/* first packet */
    	base_seq = seq;
    }
    max_seq = seq;
  }
  
  // Now the private data
  private long expected;
  private long expected_prior;
  private long received_prior;
	  
 	public long WRAPMAX = 0xFFFFFFFF;				// unused
 	public long base_seq;
 	private long RTP_SEQ_MOD = 1<<16;
 	private long MAX_DROPOUT = 3000;
 	private long MAX_MISORDER = 100;
 	private long bad_seq;
 	private long cycles;
 	private long max_seq;
 	private int pktcnt = 0;

 	/**
 	 * Restarts counting from seq, and the loss and fraction baselines reset with it.
 	 */
 	private void initSeq(long seq)
 	{
 		base_seq = seq;
 		max_seq = seq;
 	    bad_seq = -1;
 	    cycles = 0;
 	    NoOfRTPPacketsRcvd = 0;
 	    expected_prior = received_prior = 0;
     }
}
