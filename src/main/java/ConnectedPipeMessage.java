/*
 * Parses a CONNECTED message from the data stream. It reads seven 32-bit address values and a
 * fixed-length DNS suffix, then either an encryption-domain subnet list or, when messageLen shows
 * more bytes to come, a list of application names. CpComponent.run creates this object, copies the
 * header's length into it and reads it with headerWasRead true. It then takes the office-mode IP
 * and the application fields from it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectedPipeMessage extends PipeMessage
{
	private static final String CLASS_NAME = ConnectedPipeMessage.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Each address is held as an int and turned into an address with intToInetAddress only for
	 * logging and for the shell's office-mode IP.
	 */
	int ip, dns1, dns2, wins1, wins2, peer_IP, subnet;
	String dns_suffix;
	int encdom_subnet_count;

	/**
	 * One encryption-domain entry: a network value and its mask.
	 */
	public class encdom_subnet
	{
		int net, mask;	
	}

	encdom_subnet subnets[] = null;
	int applications_count;
	String applications[] = null;
    
	ConnectedPipeMessage()
	{
		// the type the reader loop in CpComponent dispatches to this class
		messageType = CONNECTED;
		messageLen = 0;
	}
	
	/**
	 * When headerWasRead is false, the type and length are read here. In that case messageLen
	 * comes from the stream instead of from the caller. The result is the padded reader's length
	 * after padding.
	 */
	int readMessage(DataInputStream in, boolean headerWasRead) throws IOException
	{
		PaddedReader pr = new PaddedReader(in);
		
		if (!headerWasRead)
		{
			messageType = pr.readInt();		
			messageLen = pr.readInt();
		}
		
		//ip
        LOG.info("Received CONNECTED message:");
		ip = pr.readInt();
		LOG.info("\tOffice Mode IP: " + PipeMessage.intToInetAddress(ip).getHostAddress());

		//DNS1
		dns1 = pr.readInt();
		LOG.info("\tPrimary DNS IP: " + PipeMessage.intToInetAddress(dns1).getHostAddress());

		//DNS2
		dns2 = pr.readInt();
		LOG.info("\tSecondary DNS IP: " + PipeMessage.intToInetAddress(dns2).getHostAddress());

		//wins1
		wins1 = pr.readInt();
		LOG.info("\tPrimary WINS IP: " + PipeMessage.intToInetAddress(wins1).getHostAddress());

		//wins2
		wins2 = pr.readInt();
		LOG.info("\tSecondary WINS IP: " + PipeMessage.intToInetAddress(wins2).getHostAddress());

		//peer_IP
		peer_IP = pr.readInt();
		LOG.info("\tPeer IP: " + PipeMessage.intToInetAddress(peer_IP).getHostAddress());

		//subnet
		subnet = pr.readInt();
		LOG.info("\tSubnet: " + PipeMessage.intToInetAddress(subnet).getHostAddress());

		// DNS suffix
		dns_suffix = pr.readString(STRING_LEN);
		LOG.info("\tDNS suffix: " + dns_suffix);

		encdom_subnet_count = pr.readInt();				// Subnets_count
		// The subnet list and the application list are exclusive. When subnets are present, the
		// application part is not read at all. A count of zero or less moves on to the length
		// test.
		if (encdom_subnet_count > 0)
		{
			// At most 512 subnet pairs are stored, bounding the array whatever count arrives; the
			// pairs beyond them are read and dropped.
			int received_count = encdom_subnet_count;
			if (encdom_subnet_count > 512) encdom_subnet_count = 512;
			LOG.config("Got an enc domain - old client?");
			subnets = new encdom_subnet[encdom_subnet_count];
			for (int i=0; i < encdom_subnet_count; i++)
			{
				subnets[i] = new encdom_subnet();

				subnets[i].net = pr.readInt();	// subnet
				subnets[i].mask = pr.readInt();	// mask
				LOG.config("\tSubnet " + (i+1) + ": "
							+ PipeMessage.intToInetAddress(subnets[i].net).getHostAddress()
							+ " mask: "
							+ PipeMessage.intToInetAddress(subnets[i].mask).getHostAddress());
			}
			for (int i = encdom_subnet_count; i < received_count; i++)
			{
				pr.readInt();
				pr.readInt();
			}
		}

	// New extended - options
		else if (messageLen > pr.length())
		{
			// These two integers are read and discarded before the application count.
			pr.readInt();						// Reserved
			pr.readInt();
			applications_count = pr.readInt();
			// At most 30 application names of 256 bytes each are stored; the names beyond them are
			// read and dropped.
			int received_count = applications_count;
			if (applications_count > 30) applications_count = 30;

			LOG.info("\tAppCount: " + applications_count);
			applications = new String[applications_count];
			for (int i=0; i < applications_count; i++)
			{
				applications[i] = pr.readString(STRING_LEN);
				LOG.log(Level.FINE, "\tApp " + (i+1) + ": " + applications[i]);
			}
			for (int i = applications_count; i < received_count; i++)
			{
				pr.readString(STRING_LEN);
			}
		}
		else
		{
			LOG.info("No Applications ");
		}

		// pad runs after whichever branch was taken, before the length is returned.
		pr.pad();
		return pr.length();
	}
}
