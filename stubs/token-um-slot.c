/*
 * Stand-in for a token's own PKCS#11 driver, not part of Shodô: it wraps SoftHSM2
 * (/usr/lib/softhsm/libsofthsm2.so) and lists only the slots whose token is initialized, as a
 * real reader with its card does. SoftHSM2 always adds a free slot with an uninitialized token,
 * which no real device shows.
 * Build: gcc -shared -fPIC -I/usr/include/p11-kit-1 -o token-um-slot.so token-um-slot.c -ldl
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST lista;
static CK_FUNCTION_LIST_PTR softhsm;

static CK_RV listar_slots(CK_BBOOL com_token, CK_SLOT_ID_PTR slots, CK_ULONG_PTR quantidade) {
	CK_ULONG total = 0, encontrados = 0;
	CK_RV rv = softhsm->C_GetSlotList(com_token, NULL, &total);
	if (rv != CKR_OK) return rv;
	CK_SLOT_ID todos[total ? total : 1];
	rv = softhsm->C_GetSlotList(com_token, todos, &total);
	if (rv != CKR_OK) return rv;
	for (CK_ULONG i = 0; i < total; i++) {
		CK_TOKEN_INFO info;
		if (softhsm->C_GetTokenInfo(todos[i], &info) != CKR_OK || !(info.flags & CKF_TOKEN_INITIALIZED)) continue;
		if (slots != NULL && encontrados >= *quantidade) return CKR_BUFFER_TOO_SMALL;
		if (slots != NULL) slots[encontrados] = todos[i];
		encontrados++;
	}
	*quantidade = encontrados;
	return CKR_OK;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR resultado) {
	if (softhsm == NULL) {
		void *biblioteca = dlopen("/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW);
		if (biblioteca == NULL) return CKR_GENERAL_ERROR;
		CK_C_GetFunctionList obter = (CK_C_GetFunctionList) dlsym(biblioteca, "C_GetFunctionList");
		if (obter == NULL || obter(&softhsm) != CKR_OK) return CKR_GENERAL_ERROR;
		lista = *softhsm;
		lista.C_GetFunctionList = C_GetFunctionList;
		lista.C_GetSlotList = listar_slots;
	}
	*resultado = &lista;
	return CKR_OK;
}
