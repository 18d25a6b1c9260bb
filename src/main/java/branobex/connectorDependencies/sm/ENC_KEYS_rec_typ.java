/*
 * Holds a key count and a table with one eight-entry int row per key. The no-argument constructor
 * leaves both unset until initializeKeyHolder allocates them.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

@Untraced
public class ENC_KEYS_rec_typ {

	int num_keys;
	int des_key[][];

    public ENC_KEYS_rec_typ(){

    }

    public ENC_KEYS_rec_typ(int numOfKeys){
    	this.num_keys	= numOfKeys;
    	des_key = new int[numOfKeys][EncConstants.ENC_DES_KEY_LEN];
    }

    public void initializeKeyHolder(int numOfKeys){
    	this.num_keys	= numOfKeys;
    	des_key = new int[numOfKeys][EncConstants.ENC_DES_KEY_LEN];
    }
}
