/*
 * Stores string values under caller-chosen identifiers in an app-private SharedPreferences file.
 * Each value is RSA-encrypted with a key pair kept in the Android Keystore and saved as Base64
 * behind a two-character key-type prefix. putSecureValue, getSecureValue and removeSecureValue
 * return status codes or a LuaTable, and reach the keys through encrypt, decrypt and the key
 * helpers below. For each key type, getPrivateKeyEntry maps a fixed logical name to a random UUID
 * keystore alias through getOrCreateAlias, and creates the RSA pair on first use. The keystore,
 * the preferences and the last loaded key entry are cached in static fields shared by the helpers.
 * Caught checked crypto and I/O exceptions are logged and become null results, which the public
 * methods turn into error codes or an empty table.
 */
package com.solvavo.js.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public final class KeyChainManager {

	/**
	 * Loaded lazily by getKeyStore and reused by every later lookup.
	 */
	private static KeyStore keyStore = null;
	/**
	 * Written by each getPrivateKeyEntry call whatever the key type, so it holds the entry of the
	 * most recent lookup.
	 */
	private static KeyStore.PrivateKeyEntry privateKeyEntry = null;
	/**
	 * Opened once by getKeyChainSharedPreferences; holds both the stored values and the alias
	 * records of getOrCreateAlias.
	 */
	private static SharedPreferences keyChainPreferences = null;

	/**
	 * Returns 0 on success, -25311 when the data exceeds the padding limit, and -36 when
	 * encryption yields null or the commit fails. Any key type other than 2 uses PKCS#1; type 0,
	 * for example, is stored with prefix "_0" and uses the alias name without a suffix.
	 */
	static int putSecureValue(String identifier, String secureData,
			int keyTypeParam) {
		int status = -36;// Set return error code as InternalError.
		// 245 is 256 - 11, the PKCS#1 v1.5 payload limit of one 256-byte (2048-bit) RSA block, and
		// 190 is 256 - 2 * 32 - 2, the OAEP SHA-256 limit of key type 2. The check counts the UTF-8
		// bytes that encrypt writes.
		if (secureData.getBytes(StandardCharsets.UTF_8).length <= (keyTypeParam == 2 ? 190 : 245)) {
			String encryptedKeyValueData = null;
			if ((encryptedKeyValueData = encrypt(secureData, keyTypeParam)) != null) {
				SharedPreferences.Editor sharedPrefEditor = getKeyChainSharedPreferences()
						.edit();
				// The prefix is added after encryption, so the size check covers only the
				// plaintext. A key type must be one digit, because getSecureValue reads back a
				// single character.
				encryptedKeyValueData = "_" + keyTypeParam
						+ encryptedKeyValueData;
				sharedPrefEditor.putString(identifier, encryptedKeyValueData);
				// commit writes synchronously and reports the outcome, which decides between 0 and
				// the -36 default.
				boolean isDataWrittenSuccessfully = sharedPrefEditor.commit();
				if (isDataWrittenSuccessfully) {
					status = 0;
				}
			}
		} else {
			// Throw "Secure data is too long" error. "-25311".
			status = -25311;// Error code for Secure data is too long
		}
		return status;
	}

	/**
	 * Returns an empty table when the identifier is absent or decryption fails; otherwise the
	 * table has the keys identifier and securedata.
	 */
	static LuaTable getSecureValue(String identifier) {
		int keyTypeParam = 1;
		String decryptedKeyData = null;
		LuaTable luaTable = new LuaTable();

		String keyData = getKeyChainSharedPreferences().getString(identifier,
				null);
		// Values without the prefix fall back to type 1, which means PKCS#1 and the "_1" alias.
		// With the prefix, one character gives the type: "_2AbC" yields type 2 and payload "AbC".
		if (keyData != null && keyData.startsWith("_")) {
			keyTypeParam = Integer.parseInt(keyData.substring(1, 2));
			keyData = keyData.substring(2);
		}
		// A null keyData still reaches decrypt, which returns null for it, so the table stays
		// empty.
		if ((decryptedKeyData = decrypt(keyData, keyTypeParam)) != null) {
			luaTable.setTable("identifier", identifier);
			luaTable.setTable("securedata", decryptedKeyData);
		}
		return luaTable;
	}

	/**
	 * Returns -25300 when nothing is stored under the identifier, -36 when the removal commit
	 * fails, and 0 otherwise; the keystore key pair is left in place.
	 */
	static int removeSecureValue(String identifier) {
		int status = -25300;// Set return error code as identifierNotExist.

		String data = getKeyChainSharedPreferences().getString(identifier, null);
		if (data != null) {
			SharedPreferences.Editor sharedPrefEditor = getKeyChainSharedPreferences()
					.edit();

			sharedPrefEditor.remove(identifier);
			boolean isDataWrittenSuccessfully = sharedPrefEditor.commit();
			if (isDataWrittenSuccessfully) {
				status = 0;
			} else {
				status = -36;// Error code for Internal error.
			}
		}
		return status;
	}

	/**
	 * The file name is the decimal hashCode of the package name plus a fixed suffix, so it can
	 * begin with a minus sign. It stays the same across runs because String.hashCode depends only
	 * on the string content.
	 */
	private static SharedPreferences getKeyChainSharedPreferences() {
		if (keyChainPreferences == null) {
			String packageName = KonyMain.getAppContext().getPackageName();
			packageName = packageName + "KonyKeychain";
			packageName = "" + packageName.hashCode();
			keyChainPreferences = KonyMain.getAppContext()
					.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		}
		return keyChainPreferences;
	}

	/**
	 * Returns null for null input or on any caught exception. The key type must match the one
	 * given to encrypt, because it selects both the padding and the keystore alias.
	 */
	private static String decrypt(String encrStringBase64, int keyType) {
		String decryptedValue = null;

		if (encrStringBase64 != null) {
			try {
				Cipher cipher = null;
				AlgorithmParameterSpec algoParamSpec = null;

				switch (keyType) {
				case 2:
					cipher = Cipher
							.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
					// The main digest is SHA-256 but MGF1 uses SHA-1. encrypt builds the same
					// spec, and both sides must agree or stored type 2 values no longer decrypt.
					algoParamSpec = new OAEPParameterSpec("SHA-256", "MGF1",
							MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
					break;

				default:
					cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					algoParamSpec = null;
					break;
				}
				// Only type 2 passes a parameter spec; the PKCS#1 path needs none.
				if (keyType == 2) {
					cipher.init(Cipher.DECRYPT_MODE,
							getPrivateKeyEntry(keyType).getPrivateKey(),
							algoParamSpec);
				} else {
					cipher.init(Cipher.DECRYPT_MODE,
							getPrivateKeyEntry(keyType).getPrivateKey());
				}

				// Decoding with DEFAULT accepts the line breaks that encrypt's DEFAULT encoding
				// inserts.
				byte[] input = Base64.decode(encrStringBase64, Base64.DEFAULT);
				// Reading through CipherInputStream runs the RSA decryption when the input is
				// exhausted. The bytes are copied one at a time and decoded as UTF-8, the encoding
				// encrypt used.
				CipherInputStream cipherInputStream = new CipherInputStream(
						new ByteArrayInputStream(input), cipher);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						cipherInputStream);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				int nextByte;
				while ((nextByte = bufferedInputStream.read()) != -1) {
					byteArrayOutputStream.write((byte) nextByte);
				}

				decryptedValue = byteArrayOutputStream.toString("UTF-8");
			} catch (NoSuchAlgorithmException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (NoSuchPaddingException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (InvalidKeyException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (IOException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (InvalidAlgorithmParameterException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			}
		}
		return decryptedValue;
	}

	/**
	 * Returns the Base64 ciphertext, or null after a caught exception. Getting the public key goes
	 * through getPrivateKeyEntry, so the first encryption for a key type also creates its key
	 * pair.
	 */
	private static String encrypt(String plainTextString, int keyType) {
		String encrStringBase64 = null;
		try {
			Cipher cipher = null;
			AlgorithmParameterSpec algoParamSpec = null;
			switch (keyType) {
			case 2:
				cipher = Cipher
						.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				// Must stay identical to the spec built in decrypt.
				algoParamSpec = new OAEPParameterSpec("SHA-256", "MGF1",
						MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
				break;

			default:
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				algoParamSpec = null;
				break;
			}
			PublicKey publicKey = getPublicKey(keyType);
			if (keyType == 2) {
				cipher.init(Cipher.ENCRYPT_MODE, publicKey, algoParamSpec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					outputStream, cipher);
			cipherOutputStream.write(plainTextString.getBytes("UTF-8"));
			// Closing runs the cipher's final step; RSA emits its block only then, so reading the
			// buffer before close would yield no ciphertext.
			cipherOutputStream.close();
			byte[] byteArrayData = outputStream.toByteArray();
			// DEFAULT encoding wraps long output with line breaks, and these end up in the stored
			// value.
			encrStringBase64 = Base64.encodeToString(byteArrayData,
					Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (NoSuchPaddingException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (InvalidKeyException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (IOException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (InvalidAlgorithmParameterException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		}
		return encrStringBase64;
	}

	/**
	 * load(null) initialises the AndroidKeyStore, which needs no stream or password, and it must
	 * come before containsAlias and getEntry.
	 */
	private static KeyStore getKeyStore() {
		if (keyStore == null) {
			try {
				keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
			} catch (IOException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (NoSuchAlgorithmException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (CertificateException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			} catch (KeyStoreException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			}
		}
		return keyStore;
	}

	@SuppressWarnings("deprecation")
	private static PublicKey getPublicKey(int keyTypeParam) {
		// The public key is taken from the certificate the keystore keeps with the private key
		// entry.
		return getPrivateKeyEntry(keyTypeParam).getCertificate().getPublicKey();
	}

	/**
	 * Key types of 0 or below use the bare logical name, and positive types append "_" and the
	 * number, so type 2 gives keystore_privatekey_alias_2. That name is mapped to a UUID alias,
	 * and a new RSA pair is generated under it only when the keystore lacks that alias.
	 */
	private static KeyStore.PrivateKeyEntry getPrivateKeyEntry(int keyTypeParam) {
		try {
			String privateKeyAlias = "keystore_privatekey_alias";
			if (keyTypeParam > 0) {
				privateKeyAlias = privateKeyAlias + "_" + keyTypeParam;
			}
			String keystoreAlias = getOrCreateAlias(privateKeyAlias);
			if (!getKeyStore().containsAlias(keystoreAlias)) {
				KeyPairGenerator keyPairGenerator = KeyPairGenerator
						.getInstance("RSA", "AndroidKeyStore");

				// Initialize the key pair generator. Pre-API-level 23 use
				// KeyPairGeneratorSpec. API level 23 and above use
				// KeyGenParameterSpec.
				Calendar start = Calendar.getInstance();
				// The pre-M certificate starts 26 hours in the past and runs for 30 years; the
				// M-and-later specs take no dates from these values.
				start.add(Calendar.HOUR_OF_DAY, -26);
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 30);
				AlgorithmParameterSpec algoParamSpec = null;
				// Below JELLY_BEAN_MR2 neither branch applies, and algoParamSpec is still null
				// when initialize is called.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					algoParamSpec = new KeyPairGeneratorSpec.Builder(
							KonyMain.getAppContext()).setAlias(keystoreAlias)
							.setSubject(new X500Principal("CN=kony"))
							.setSerialNumber(BigInteger.ONE)
							.setStartDate(start.getTime())
							.setEndDate(end.getTime()).build();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On M and later the key is limited to decryption. Its padding must match the
					// cipher chosen in encrypt and decrypt: OAEP with SHA-256 for type 2, and
					// PKCS#1 with ECB for every other type.
					switch (keyTypeParam) {
					case 2:
						algoParamSpec = new KeyGenParameterSpec.Builder(
								keystoreAlias,
								KeyProperties.PURPOSE_DECRYPT)
								.setEncryptionPaddings(
										KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
								.setDigests(KeyProperties.DIGEST_SHA256)
								.build();
						break;

					default:
						algoParamSpec = new KeyGenParameterSpec.Builder(
								keystoreAlias,
								KeyProperties.PURPOSE_DECRYPT)
						.setEncryptionPaddings(
								KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
								.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
								.build();
						break;
					}
				}
				keyPairGenerator.initialize(algoParamSpec);
				keyPairGenerator.generateKeyPair();
			}
			// The cast relies on the alias holding a private key entry, which is true for pairs
			// made by the generator above.
			privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(
					keystoreAlias, null);
		} catch (KeyStoreException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (NoSuchAlgorithmException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (NoSuchProviderException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (UnrecoverableEntryException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		} catch (InvalidAlgorithmParameterException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		}
		return privateKeyEntry;
	}

	/**
	 * Returns the UUID that serves as the keystore alias for keyValue, creating and saving one on
	 * the first call. Before Base64 storage, the UUID bytes go through KonyJSVM.parseData with
	 * mode 1. Reads decode the Base64 and call parseData with mode 0, taking the result as the
	 * UUID text. These records share the preferences file with secure values, so an identifier
	 * equal to a logical alias name would overwrite or remove the mapping.
	 */
	private static String getOrCreateAlias(String keyValue) {
		String output = null;
		SharedPreferences preferences = getKeyChainSharedPreferences();

		if (preferences.getString(keyValue, null) == null) {
			SharedPreferences.Editor editor = getKeyChainSharedPreferences()
					.edit();
			String uuid = UUID.randomUUID().toString();

			try {
				byte[] keyBytes = uuid.getBytes("UTF-8");
				byte[] valueBytes = KonyJSVM.parseData(keyBytes, 1, 2);
				String valueBase64 = Base64
						.encodeToString(valueBytes, Base64.DEFAULT);

				editor.putString(keyValue, valueBase64);
				// The first call returns the fresh UUID directly; later calls rebuild it from the
				// stored record below.
				editor.commit();

				return uuid;
			} catch (UnsupportedEncodingException e) {
				KonyApplication.getKonyLoggerInstance().c(2,
						"KonyKeyChainManager", Log.getStackTraceString(e));
			}
		}

		// Reached when a record already exists, or when encoding a new UUID failed before any
		// record was written.
		String valueFinalBase64 = getKeyChainSharedPreferences().getString(
				keyValue, null);
		String valueUUID = null;

		byte[] valueFinalBytes = Base64.decode(valueFinalBase64, Base64.DEFAULT);
		byte[] valueFinalBytesDecrypted = KonyJSVM.parseData(valueFinalBytes,
				0, 2);
		try {
			valueUUID = new String(valueFinalBytesDecrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			KonyApplication.getKonyLoggerInstance().c(2,
					"KonyKeyChainManager", Log.getStackTraceString(e));
		}
		return valueUUID;
	}
}
